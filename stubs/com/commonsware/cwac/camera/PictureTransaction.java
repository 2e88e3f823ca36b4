/*
 * Stand-in for the CommonsWare CWAC camera library (com.commonsware.cwac.camera), which no
 * package registry serves here. It holds only what CwacCameraCaptureFragment uses. There is no
 * camera behind it: CameraView reports every capture as a failure through onCameraFail.
 */
package com.commonsware.cwac.camera;

/**
 * One picture request, tied to the host that gets its result.
 */
public class PictureTransaction {
    final CameraHost host;

    public PictureTransaction(CameraHost host) {
        this.host = host;
    }
}
