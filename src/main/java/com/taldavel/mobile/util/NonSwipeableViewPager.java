package com.taldavel.mobile.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class NonSwipeableViewPager extends ViewPager {

    public NonSwipeableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NonSwipeableViewPager(Context context) {
        super(context);
    }

    // Called for each heritance level, return true if v can be scrolled
    // Prevent swiping
    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        // Every child counts as scrollable, so drags go to the child and the pager itself never
        // pages by touch.
        return true;
    }
}
