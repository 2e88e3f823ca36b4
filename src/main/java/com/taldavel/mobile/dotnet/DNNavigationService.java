package com.taldavel.mobile.dotnet;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import com.taldavel.mobile.common.ModalFormSheetFragmentActivity;
import com.taldavel.mobile.common.ModalFullScreenFragmentActivity;

/**
 * Helpers for .NET modal navigation.
 */
public class DNNavigationService {

    // Small and normal screens get a full screen modal, larger screens a form sheet
    public static Intent modalIntentForDeviceSize(Context context) {
        // The mask keeps only the size bits of screenLayout. Size constants rise from small to
        // xlarge, and undefined is 0.
        int screenSize = context.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK;

        Intent modalIntent;
        // Small, normal and undefined sizes get a full screen modal. Large and xlarge get a form
        // sheet.
        if(screenSize < Configuration.SCREENLAYOUT_SIZE_LARGE) {
            modalIntent = new Intent(context.getApplicationContext(), ModalFullScreenFragmentActivity.class);
        }
        else {
            modalIntent = new Intent(context.getApplicationContext(), ModalFormSheetFragmentActivity.class);
        }

        return modalIntent;
    }
}
