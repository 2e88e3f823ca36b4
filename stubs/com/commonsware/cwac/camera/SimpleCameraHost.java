/*
 * Stand-in for the CommonsWare CWAC camera library (com.commonsware.cwac.camera), which no
 * package registry serves here. It holds only what CwacCameraCaptureFragment uses. There is no
 * camera behind it: CameraView reports every capture as a failure through onCameraFail.
 */
package com.commonsware.cwac.camera;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;

import java.util.List;

/**
 * A CameraHost with plain defaults, meant to be subclassed. The options set through Builder are
 * only kept; with no camera there is nothing for them to act on.
 */
public class SimpleCameraHost implements CameraHost {
    private static final String TAG = "CWACStub";
    private boolean _useFullBleedPreview = false;
    private boolean _mirrorFFC = false;
    private boolean _useSingleShotMode = false;

    public SimpleCameraHost(Context context) {
    }

    /**
     * The largest supported picture size, or null if the camera lists none.
     */
    @Override
    public Camera.Size getPictureSize(PictureTransaction tx, Camera.Parameters parameters) {
        Camera.Size result = null;
        List<Camera.Size> sizes = parameters.getSupportedPictureSizes();
        if (sizes != null) {
            for (Camera.Size size : sizes) {
                if (result == null || size.width * size.height > result.width * result.height) {
                    result = size;
                }
            }
        }
        return result;
    }

    @Override
    public void handleException(Exception e) {
        Log.e(TAG, "Camera exception", e);
    }

    @Override
    public void onCameraFail(FailureReason reason, Exception e) {
        Log.e(TAG, "Camera failed: " + reason, e);
    }

    /**
     * Subclasses store the image. The default drops it.
     */
    @Override
    public void saveImage(PictureTransaction tx, byte[] image) {
    }

    @Override
    public boolean useFrontFacingCamera() {
        return false;
    }

    /**
     * Sets options on an existing host. build() returns that same host, so its overrides stay
     * in effect.
     */
    public static class Builder {
        private final SimpleCameraHost _host;

        public Builder(SimpleCameraHost host) {
            _host = host;
        }

        public Builder useFullBleedPreview(boolean value) {
            _host._useFullBleedPreview = value;
            return this;
        }

        public Builder mirrorFFC(boolean value) {
            _host._mirrorFFC = value;
            return this;
        }

        public Builder useSingleShotMode(boolean value) {
            _host._useSingleShotMode = value;
            return this;
        }

        public SimpleCameraHost build() {
            return _host;
        }
    }
}
