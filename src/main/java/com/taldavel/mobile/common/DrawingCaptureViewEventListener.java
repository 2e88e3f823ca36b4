package com.taldavel.mobile.common;

/**
 * Events of a DrawingCaptureView. Both methods have empty defaults, so a listener overrides only
 * the one it needs.
 */
public interface DrawingCaptureViewEventListener
{
    /**
     * Called after each finished stroke (finger or stylus lifted).
     */
    default void onStrokeAdded()
    {
    }

    /**
     * Called when the first ink goes onto an empty view.
     */
    default void onDrawingCaptureViewSigned()
    {
    }
}
