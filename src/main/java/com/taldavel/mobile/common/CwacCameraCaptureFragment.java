/*
 * Shows a live camera preview through the CWAC camera library and takes one picture when the
 * camera button is tapped. The picture's bytes go to a fixed temp file, and then the next
 * storyboard page is shown or the hosting activity finishes with RESULT_OK. A LocalCameraHost
 * supplies the picture size and camera choice, and its saveImage callback calls back into
 * localSaveImage. If camera permission is missing, the preview is added only after
 * onRequestPermissionsResult reports a grant. _buttonClicked blocks repeat captures until onStart
 * or a host exception clears it.
 */
package com.taldavel.mobile.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.core.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.commonsware.cwac.camera.CameraHost;
import com.commonsware.cwac.camera.CameraView;
import com.commonsware.cwac.camera.PictureTransaction;
import com.commonsware.cwac.camera.SimpleCameraHost;
import com.taldavel.mobile.mobileforms.StoryboardContext;
import com.taldavel.mobile.persistentstate.AppSettings;
import com.taldavel.mobile.util.LogFile;
import com.taldavel.mobile.util.Misc;
import com.taldavel.mobilelib.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

public class CwacCameraCaptureFragment extends Fragment {
    /**
     * Request code sent with each camera permission request; onRequestPermissionsResult ignores
     * results carrying any other code.
     */
    private static final int MY_PERMISSIONS_REQUEST_ACCESS_CAMERA = 2;
    /**
     * Set by the first tap so that further taps do nothing while a capture is pending; cleared in
     * onStart and in LocalCameraHost.handleException.
     */
    private boolean _buttonClicked = false;
    private String _pageGuid;
    /**
     * Non-null when the activity was started as a storyboard page; it selects the front camera and
     * the next-page flow instead of finishing the activity.
     */
    private Bundle _storyboardContext;
    /**
     * Stays null until camera permission is granted, so the lifecycle methods check it before
     * forwarding calls.
     */
    private CameraView _cameraView = null;
    private CameraHost _host = null;

/**
 * Creates the host lazily, and the front-camera flag is fixed at creation. onCreate reads
 * _storyboardContext from the intent before it first calls this method.
 */
public CameraHost getCameraHost() {
        if (_host==null) {
                _host = new LocalCameraHost(getActivity(), _storyboardContext != null);
        }

        return(_host);
}

    public void setCameraHost(CameraHost host) {
        _host = host;
    }

    private void onCameraButtonClick(View view) {
        if (_buttonClicked) {
            return;
        }
        _buttonClicked = true;
        takeSimplePicture();
    }

    private void onPermissionButtonClick(View view) {
        requestPermissions(new String[]{"android.permission.CAMERA"}, MY_PERMISSIONS_REQUEST_ACCESS_CAMERA);
    }

    private void addCameraPreview(View view) {
        // Uses whatever host is current, which after onCreate is the one built from the
        // SimpleCameraHost.Builder options.
        _cameraView = new CameraView(getActivity());
        _cameraView.setHost(getCameraHost());
        // Preview fills the space above the button bar
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // The root view must be a RelativeLayout that contains a button_bar sibling, or the cast
        // and the ABOVE rule fail.
        params.addRule(RelativeLayout.ABOVE, R.id.button_bar);
        _cameraView.setLayoutParams(params);
        ((RelativeLayout) view).addView(_cameraView);
    }

    private File getTempPhotoFile() {
        // A single fixed name, so each capture overwrites the file from the previous one.
        return new File(Misc.getExternalTempFolder(getContext()), "capturephoto");
    }

    /**
     * Reached from LocalCameraHost.saveImage. If the fragment is detached, the image is logged and
     * dropped; if the write fails, the error is logged and the flow still continues with the path.
     */
    void localSaveImage(byte[] image) {
        Activity activity = getActivity();
        if (activity == null) {
            LogFile.e("CCCF:SaveNoAct");
            return;
        }

        String photoPath = getTempPhotoFile().getAbsolutePath();
        try {
            try (FileOutputStream stream = new FileOutputStream(photoPath)) {
                stream.write(image);
            }
        } catch (Exception e) {
            LogFile.e(e);
        }

        // The storyboard flow receives the file path under "photoPath" and moves to the "next"
        // page.
        if (_storyboardContext != null) {
            _storyboardContext.putString("photoPath", photoPath);
            StoryboardContext.showNextPageOrClose(_storyboardContext, activity, this, _pageGuid, "next");
        } else {
            // The result intent carries no extras; the image is left at the temp file path.
            activity.setResult(Activity.RESULT_OK, new Intent());
            activity.finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Passes a child activity's OK result and data straight through as this activity's result;
        // other result codes are ignored.
        if (resultCode == Activity.RESULT_OK) {
            getActivity().setResult(Activity.RESULT_OK, data);
            getActivity().finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getActivity().getIntent();
        _storyboardContext = intent.getBundleExtra("storyboardContext");
        _pageGuid = intent.getStringExtra("pageGuid");

        // The cast requires the current host to be a SimpleCameraHost. With no host set earlier,
        // it is the LocalCameraHost from getCameraHost. The built host then replaces it, with
        // full-bleed preview, front-camera mirroring and single-shot mode.
        SimpleCameraHost.Builder builder = new SimpleCameraHost.Builder((SimpleCameraHost) getCameraHost());
        setCameraHost(builder.useFullBleedPreview(true).mirrorFFC(true).useSingleShotMode(true).build());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.common_camera_capture_cwac, container, false);

        ImageButton cameraButton = (ImageButton) result.findViewById(R.id.camera_button);
        cameraButton.setOnClickListener(v -> onCameraButtonClick(v));

        Button permissionButton = (Button) result.findViewById(R.id.permission_button);
        permissionButton.setOnClickListener(v -> onPermissionButtonClick(v));

        View permissionView = result.findViewById(R.id.permission_view);
        // A value of 0 is PackageManager.PERMISSION_GRANTED.
        if (ContextCompat.checkSelfPermission(getActivity(), "android.permission.CAMERA") == 0) {
            addCameraPreview(result);
            cameraButton.setEnabled(true);
            permissionView.setVisibility(View.GONE);
        } else {
            // Asks at once while showing the permission view; the permission button lets the user
            // ask again.
            requestPermissions(new String[]{"android.permission.CAMERA"}, MY_PERMISSIONS_REQUEST_ACCESS_CAMERA);
            cameraButton.setEnabled(false);
            permissionView.setVisibility(View.VISIBLE);
        }
        return result;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (_cameraView != null) {
            _cameraView.onPause();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != MY_PERMISSIONS_REQUEST_ACCESS_CAMERA) {
            return;
        }
        // An empty result array, which means the request was interrupted, leaves the permission
        // view in place.
        if (grantResults.length > 0) {
            boolean allGranted = true;
            for (int grantResult : grantResults) {
                if (grantResult != 0) {
                    allGranted = false;
                }
            }
            if (allGranted) {
                addCameraPreview(getView());
                ((ImageButton) getView().findViewById(R.id.camera_button)).setEnabled(true);
                getView().findViewById(R.id.permission_view).setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (_cameraView != null) {
            _cameraView.onResume();
            // Flash is set to auto only when the setting reads 0; otherwise the camera's default
            // flash mode is kept.
            if (AppSettings.getDisableFlash(getContext()) == 0) {
                _cameraView.setFlashMode("auto");
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Lets a capture happen again when the user returns to this fragment.
        _buttonClicked = false;
    }

    public void takePicture(PictureTransaction transaction) {
        // A tap while the preview is not running is dropped, and _buttonClicked stays set until
        // onStart or handleException clears it.
        if (_cameraView.inPreview) {
            _cameraView.takePicture(transaction);
        }
    }

    void takeSimplePicture() {
        // Each capture uses a new transaction bound to the current host.
        takePicture(new PictureTransaction(getCameraHost()));
    }

    /**
     * Camera callbacks for the library: they choose the picture size and camera, log failures, and
     * return the captured bytes to the fragment.
     */
    class LocalCameraHost extends SimpleCameraHost {
        private boolean _useFfc;

        public LocalCameraHost(Context context, boolean useFfc) {
            super(context);
            _useFfc = useFfc;
        }

        @Override  // Prefer 640x480, else the smallest size with at least as many pixels, else the last one
        public Camera.Size getPictureSize(PictureTransaction tx, Camera.Parameters parameters) {
            List<Camera.Size> sizes = parameters.getSupportedPictureSizes();
            if (sizes.size() > 0) {
                // Example: for sizes 320x240, 800x600 and 1280x720 there is no exact 640x480. The
                // areas 76800, 480000 and 921600 are compared with 307200, so 800x600 is chosen.
                // If every size is smaller than 307200, the last size in the list is used.
                int chosenIndex = -1;
                for (int index = 0; index < sizes.size(); index++) {
                    Camera.Size size = sizes.get(index);
                    // If 640x480 appears more than once, the last match is kept.
                    if (size.width == 640 && size.height == 480) {
                        chosenIndex = index;
                    }
                }

                if (chosenIndex == -1) {
                    int smallestArea = Integer.MAX_VALUE;
                    int chosenWidth = 0;
                    int chosenHeight = 0;
                    for (int index = 0; index < sizes.size(); index++) {
                        Camera.Size size = sizes.get(index);
                        int width = size.width;
                        int height = size.height;
                        int area = width * height;
                        if (area >= 640 * 480 && area < smallestArea) {
                            chosenIndex = index;
                            chosenHeight = height;
                            chosenWidth = width;
                            smallestArea = area;
                        }
                    }
                    if (chosenIndex != -1) {
                        LogFile.i("CWAC:Sz" + chosenWidth + "x" + chosenHeight);
                    }
                }

                if (chosenIndex == -1) {
                    chosenIndex = sizes.size() - 1;
                    LogFile.i("CWAC:SzL");
                }

                Camera.Size result = sizes.get(chosenIndex);
                if (result.width != 640 || result.height != 480) {
                    LogFile.i("CWAC:SzN" + result.width + "x" + result.height);
                }
                return(result);
            }
            // An empty size list falls back to the library default.
            return(super.getPictureSize(tx, parameters));
        }

        @Override
        public void handleException(Exception e) {
            LogFile.e(e);
            // Clears the tap guard so the user can try again after a failed capture.
            _buttonClicked = false;
        }

        @Override
        public void onCameraFail(CameraHost.FailureReason reason, Exception e) {
            // Logs the failure reason, then the exception when one is supplied.
            super.onCameraFail(reason, e);
            LogFile.e(reason.toString());
            if (e!=null)
                LogFile.e(e);
        }

        @Override  // Hand the captured image to the fragment
        public void saveImage(PictureTransaction tx, byte[] image) {
            localSaveImage(image);
        }

        @Override  // Return true if we want the front facing camera, false otherwise
        public boolean useFrontFacingCamera() { return(_useFfc); }

    }  // LocalCameraHost
}
