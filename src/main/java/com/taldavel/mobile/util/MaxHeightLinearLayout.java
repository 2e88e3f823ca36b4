/*
 * A LinearLayout that caps its measured height at a dp value taken from the maxHeightDp XML
 * attribute or from setMaxHeightDp. On each measure pass the dp value is turned into pixels and
 * given to LinearLayout as an AT_MOST height spec.
 */
package com.taldavel.mobile.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.LinearLayout;

import com.taldavel.mobilelib.R;

public class MaxHeightLinearLayout extends LinearLayout {
    private int maxHeightDp;

    public MaxHeightLinearLayout(Context context) {
        super(context);
    }

    public MaxHeightLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.MaxHeightLinearLayout, 0, 0);
        try {
            // The attribute defaults to 0 when it is absent.
            maxHeightDp = a.getInteger(R.styleable.MaxHeightLinearLayout_maxHeightDp, 0);
        } finally {
            // Recycling sits in finally so the TypedArray is returned even if reading it throws.
            a.recycle();
        }
    }

    public MaxHeightLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setMaxHeightDp(int value) {
        maxHeightDp = value;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // For example, 200 dp at density 2.0 gives 400 px; the cast drops any fraction.
        int h = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, maxHeightDp, getResources().getDisplayMetrics());
        // The parent's height mode and size are replaced, so the children see only this cap.
        int b = MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, b);
    }
}
