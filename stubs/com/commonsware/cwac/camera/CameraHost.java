/*
 * Stand-in for the CommonsWare CWAC camera library (com.commonsware.cwac.camera), which no
 * package registry serves here. It holds only what CwacCameraCaptureFragment uses. There is no
 * camera behind it: CameraView reports every capture as a failure through onCameraFail.
 */
package com.commonsware.cwac.camera;

import android.hardware.Camera;

/**
 * Callbacks a CameraView makes into the screen that owns it.
 */
public interface CameraHost {
    /**
     * Why the camera could not be used.
     */
    enum FailureReason {
        NO_CAMERAS_REPORTED,
        UNKNOWN
    }

    Camera.Size getPictureSize(PictureTransaction tx, Camera.Parameters parameters);

    void handleException(Exception e);

    void onCameraFail(FailureReason reason, Exception e);

    void saveImage(PictureTransaction tx, byte[] image);

    boolean useFrontFacingCamera();
}
