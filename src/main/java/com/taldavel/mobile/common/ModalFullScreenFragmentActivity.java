package com.taldavel.mobile.common;

import android.os.Bundle;

import com.taldavel.mobilelib.R;

/**
 * The full screen form of ModalFormSheetFragmentActivity, used on small and normal screens. It
 * takes the same "fragmentClassName" and "extras" extras and keeps the toolbar close button, the
 * back-button hooks and the location listening of the form sheet; only the window differs.
 */
public class ModalFullScreenFragmentActivity extends ModalFormSheetFragmentActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // A plain, non-floating theme fills the screen. It must be set before the window is
        // created in super.onCreate.
        setTheme(R.style.CustomAppTheme_NoActionBar);

        super.onCreate(savedInstanceState);
    }
}
