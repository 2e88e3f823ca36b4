/*
 * Stand-in for the CommonsWare CWAC camera library (com.commonsware.cwac.camera), which no
 * package registry serves here. It holds only what CwacCameraCaptureFragment uses. There is no
 * camera behind it: CameraView reports every capture as a failure through onCameraFail.
 */
package com.commonsware.cwac.camera;

import android.content.Context;
import android.view.View;

/**
 * A view that shows nothing. Between onResume and onPause it counts as previewing, so a capture
 * request reaches takePicture, which reports NO_CAMERAS_REPORTED to the transaction's host.
 */
public class CameraView extends View {
    public boolean inPreview = false;
    private CameraHost _host = null;

    public CameraView(Context context) {
        super(context);
    }

    public void setHost(CameraHost host) {
        _host = host;
    }

    public void onResume() {
        inPreview = true;
    }

    public void onPause() {
        inPreview = false;
    }

    /**
     * No camera here, so the flash mode is ignored.
     */
    public void setFlashMode(String mode) {
    }

    public void takePicture(PictureTransaction transaction) {
        transaction.host.onCameraFail(CameraHost.FailureReason.NO_CAMERAS_REPORTED, null);
    }
}
