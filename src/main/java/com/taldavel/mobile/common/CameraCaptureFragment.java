/*
 * Shows a CameraX preview and saves one photo to a fixed temp file, then hands the path to the
 * next storyboard page or returns RESULT_OK to the launching activity. onCreate reads the
 * storyboard bundle, page guid and camera choice from the host activity's intent. onCreateView
 * checks camera permission, and once the provider future completes on the main thread,
 * bindUseCases attaches preview, analysis and capture use cases to the fragment lifecycle. An
 * orientation listener, enabled in onStart and disabled in onStop, keeps _rotation and the
 * analysis and capture target rotations in step with the device. The capture button runs
 * onButtonCaptureClick, whose save callback calls finishAndClose.
 */
package com.taldavel.mobile.common;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.taldavel.mobile.mobileforms.StoryboardContext;
import com.taldavel.mobile.persistentstate.AppSettings;
import com.taldavel.mobile.util.LogFile;
import com.taldavel.mobile.util.Misc;
import com.taldavel.mobilelib.R;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;

public class CameraCaptureFragment extends Fragment {
    /**
     * Storyboard state from the launching intent; when it is null, finishAndClose returns a plain
     * RESULT_OK instead of advancing the storyboard.
     */
    private Bundle _storyboardContext;
    private String _pageGuid;

    /**
     * Both use cases are built in bindUseCases and stay null until the provider future completes,
     * which the orientation listener checks before touching them.
     */
    private ImageCapture _imageCapture;
    private ImageAnalysis _imageAnalyzer;
    private OrientationEventListener _orientationEventListener;
    /**
     * Guards against a second capture. onStart and a failed capture clear it, so it stays set
     * after a saved photo until the fragment is started again.
     */
    private boolean _buttonClicked = false;
    /**
     * onCreate switches to the front camera only when the intent extra "frontCamera" equals 1.
     */
    private CameraSelector _cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA;
    private ListenableFuture<ProcessCameraProvider> _cameraProviderFuture;
    private PreviewView _previewView;
    /**
     * Last rotation applied, one of the Surface.ROTATION_* constants; use cases are built with it,
     * and each orientation reading is compared against it so target rotations change only when the
     * sector changes.
     */
    private int _rotation = Surface.ROTATION_0;

    private static final int MY_PERMISSIONS_REQUEST_ACCESS_CAMERA = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retaining the instance keeps fields such as _rotation and the listener across
        // configuration changes.
        setRetainInstance(true);
        Intent siIntent = getActivity().getIntent();
        _storyboardContext =  siIntent.getBundleExtra("storyboardContext");
        _pageGuid = siIntent.getStringExtra("pageGuid");

        // Any other value, including the default 0 when the extra is missing, keeps the back
        // camera.
        int frontCamera = siIntent.getIntExtra("frontCamera", 0);
        if (frontCamera == 1) {
            _cameraSelector = CameraSelector.DEFAULT_FRONT_CAMERA;
        }

        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards a successful child result and its data to the host activity and closes it;
        // other result codes are ignored.
        if (resultCode == Activity.RESULT_OK) {
            getActivity().setResult(Activity.RESULT_OK, data);
            getActivity().finish();
        }
    }

    private File getTempPhotoFile() {
        // Every capture writes to the same file name, so a new photo replaces the previous one.
        File photoFile =new File(Misc.getExternalTempFolder(this.getContext()), "capturephoto");
        return photoFile;
    }

    void bindUseCases(ProcessCameraProvider cameraProvider) {
        // Unbinding first means a repeat call replaces the earlier use cases instead of adding to
        // them.
        cameraProvider.unbindAll();

        ////////////////////////////////////////////////////
        // PREVIEW
        Preview preview = new Preview.Builder()
                .setTargetRotation(_rotation)
                .build();
        preview.setSurfaceProvider(_previewView.getSurfaceProvider());

        ////////////////////////////////////////////////////
        // IMAGE ANALYSIS
        _imageAnalyzer = new ImageAnalysis.Builder()
                .setTargetRotation(_rotation)
                .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_RGBA_8888)
                .build();

        ////////////////////////////////////////////////////
        // IMAGE CAPTURE
        int flashMode = AppSettings.getDisableFlash(getContext()) == 1 ? ImageCapture.FLASH_MODE_OFF : ImageCapture.FLASH_MODE_AUTO;
        _imageCapture = new ImageCapture.Builder()
                .setTargetRotation(_rotation)
                .setFlashMode(flashMode)
                .build();

        ////////////////////////////////////////////////////
        // BIND USE CASES
        try {
            // Binding to this fragment lets CameraX start and stop the camera with the fragment
            // lifecycle; a failure here is only logged.
            cameraProvider.bindToLifecycle(this, _cameraSelector, preview, _imageCapture, _imageAnalyzer);
        } catch (Exception exc) {
            LogFile.i("CCF:UseCaseBindFail:" + exc);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        getActivity().setTitle("Take Photo");
        View rootView = inflater.inflate(R.layout.common_camera_capture, container, false);

        _previewView = rootView.findViewById(R.id.previewView);
        ImageButton cameraButton = rootView.findViewById(R.id.camera_button);
        cameraButton.setOnClickListener(view -> onButtonCaptureClick(this));
        Button permButton = rootView.findViewById(R.id.permission_button);
        // Lets the user ask again after the first prompt was dismissed or denied.
        permButton.setOnClickListener(view -> requestPermissions(new String[] { Manifest.permission.CAMERA }, MY_PERMISSIONS_REQUEST_ACCESS_CAMERA));
        final View permissionView = rootView.findViewById(R.id.permission_view);

        int cameraPermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA);
        // Without permission the capture button stays disabled and the permission panel stays
        // visible until onRequestPermissionsResult reports a grant.
        if (cameraPermission != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, MY_PERMISSIONS_REQUEST_ACCESS_CAMERA);
            cameraButton.setEnabled(false);
            permissionView.setVisibility(View.VISIBLE);
        } else {
            cameraButton.setEnabled(true);
            permissionView.setVisibility(View.GONE);
        }

        ////////////////////////////////////////////////////////////////////////////////////////////
        // Init camera
        _cameraProviderFuture = ProcessCameraProvider.getInstance(getContext());
        // The listener runs on the main executor, so bindUseCases and its access to _previewView
        // happen on the UI thread.
        _cameraProviderFuture.addListener(() -> {
            try {
                ProcessCameraProvider cameraProvider = _cameraProviderFuture.get();
                bindUseCases(cameraProvider);
            } catch (Exception ee) {
                LogFile.e("CCF:onCreateView:" + ee);
            }
        }, getContext().getMainExecutor());
        return rootView;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == MY_PERMISSIONS_REQUEST_ACCESS_CAMERA) {
            // An empty result array means the request was cancelled; any single denied entry
            // returns early and leaves the button disabled.
            if (grantResults.length > 0) {
                for (int grantRslt : grantResults) {
                    if (grantRslt != PackageManager.PERMISSION_GRANTED) {
                        LogFile.i("CCF:PermissionDenied");
                        return;
                    }
                }
                ImageButton cameraButton = getView().findViewById(R.id.camera_button);
                cameraButton.setEnabled(true);
                View permissionView = getView().findViewById(R.id.permission_view);
                permissionView.setVisibility(View.GONE);
            } else {
                LogFile.i("CCF:PermissionCancelled");
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        _buttonClicked = false;

        // The listener is created once and reused on later starts; onStop only disables it.
        if (_orientationEventListener == null) {
            _orientationEventListener = new OrientationEventListener(getContext()) {
                @Override
                public void onOrientationChanged(int orientation) {
                    int newRotation;

                    // Monitor orientation and update rotation
                    if (orientation == ORIENTATION_UNKNOWN || _imageAnalyzer == null || _imageCapture == null) {
                        LogFile.i("CCF:RotationSkip:" + orientation);
                        return;
                    }
                    // Maps device degrees to display rotation in 90-degree sectors centred on 0,
                    // 90, 180 and 270; for example 100 falls to the last branch and gives
                    // ROTATION_270, while 260 gives ROTATION_90.
                    if (orientation >= 315 || orientation < 45) {
                        newRotation = Surface.ROTATION_0;
                    } else if (orientation >= 225 && orientation < 315) {
                        newRotation = Surface.ROTATION_90;
                    } else if (orientation >= 135 && orientation < 225) {
                        newRotation = Surface.ROTATION_180;
                    } else {
                        newRotation = Surface.ROTATION_270;
                    }

                    // Only analysis and capture get the new rotation; the preview keeps the
                    // rotation it was built with.
                    if (newRotation != _rotation) {
                        _rotation = newRotation;
                        LogFile.i("CCF:Rotated:" + newRotation);
                        _imageAnalyzer.setTargetRotation(_rotation);
                        _imageCapture.setTargetRotation(_rotation);
                    }
                }
            };
        }
        if (_orientationEventListener.canDetectOrientation()) {
            _orientationEventListener.enable();
        } else {
            LogFile.i("CCF:CannotDetectOrientation");
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops sensor updates while the fragment is stopped; onStart enables them again.
        _orientationEventListener.disable();
    }

    private void finishAndClose(String fileName, Fragment fragment, Activity activity) {
        // With a storyboard, the photo path is stored under "photoPath" and the storyboard follows
        // its "next" link; otherwise the activity finishes with RESULT_OK and an Intent that
        // carries no extras.
        if (_storyboardContext != null) {
            _storyboardContext.putString("photoPath", fileName);
            StoryboardContext.showNextPageOrClose(_storyboardContext, getContext(), fragment, _pageGuid, "next");
        } else {
            Intent intent = new Intent();
            activity.setResult(Activity.RESULT_OK, intent);
            activity.finish();
        }
    }

    private void onButtonCaptureClick(Fragment fragment) {
        // Protect against multiple button presses.
        if (_buttonClicked) {
            return;
        }
        _buttonClicked = true;

        // Read before the asynchronous save so the callback closes the activity that was current
        // at click time.
        Activity activity = getActivity();
        if (activity == null) {
            LogFile.e("CCF:SaveNoAct");
        }

        final String fileName = getTempPhotoFile().getAbsolutePath();
        ImageCapture.OutputFileOptions outputFileOptions = new ImageCapture.OutputFileOptions.Builder(new File(fileName)).build();
        // Callbacks run on the main executor; success passes the temp path to finishAndClose, and
        // an error clears _buttonClicked so the user can try again.
        _imageCapture.takePicture(outputFileOptions, getContext().getMainExecutor(), new ImageCapture.OnImageSavedCallback() {
            @Override
            public void onImageSaved(@NonNull ImageCapture.OutputFileResults outputFileResults) {
                finishAndClose(fileName, fragment, activity);
            }

            @Override
            public void onError(@NonNull ImageCaptureException e) {
                LogFile.e("CCF:TakePictureError:" + e);
                _buttonClicked = false;
            }
        });
    }
}
