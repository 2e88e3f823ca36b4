/*
 * Edits one employee record, new or existing, in a form whose widgets write every edit straight
 * into the fragment's fields. onCreate loads the stored employee once when the launching intent
 * carries a guid. onCreateView fills the widgets from those fields and attaches listeners that
 * copy edits back. The save path runs isDataValid, then save, then closes the activity. Camera,
 * gallery and viewer activities are started for result and all hand their photo to updatePhoto,
 * which owns mPhoto and the photo buttons' state; a newly inserted employee is pushed to the
 * bridge once, right after its first save, if the device is online.
 */
package com.taldavel.mobile.manage;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.taldavel.mobile.common.DatePickerDialogFragment;
import com.taldavel.mobile.common.FragmentContainerActivity;
import com.taldavel.mobile.common.PhotoViewFragment;
import com.taldavel.mobile.common.SimpleDialogFragment;
import com.taldavel.mobile.datamodel.Address;
import com.taldavel.mobile.datamodel.BasicEntity;
import com.taldavel.mobile.datamodel.Contact;
import com.taldavel.mobile.datamodel.ContactInformation;
import com.taldavel.mobile.datamodel.DataContext;
import com.taldavel.mobile.datamodel.Employee;
import com.taldavel.mobile.datamodel.IncludedEntity;
import com.taldavel.mobile.dotnet.DNBridgeHolder;
import com.taldavel.mobile.dotnet.EmployeeDetailsInfo;
import com.taldavel.mobile.persistentstate.AppSettings;
import com.taldavel.mobile.util.AnalyticsHelper;
import com.taldavel.mobile.util.Base64;
import com.taldavel.mobile.util.DefaultTextWatcher;
import com.taldavel.mobile.util.ExifHelper;
import com.taldavel.mobile.util.Guid;
import com.taldavel.mobile.util.HostedActivityHooks;
import com.taldavel.mobile.util.ImageUtil;
import com.taldavel.mobile.util.LogFile;
import com.taldavel.mobile.util.Misc;
import com.taldavel.mobile.util.Reachability;
import com.taldavel.mobilelib.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

/**
 * onBackButton is the HostedActivityHooks method and also runs the Save button. onDateSet receives
 * date picker results and tells hire date from birth date by the tags that the two click handlers
 * pass to show().
 */
public class EmployeeEditFragment extends Fragment implements HostedActivityHooks, DatePickerDialogFragment.DatePickerListener {

    /**
     * Request code for the camera permission prompt; onRequestPermissionsResult matches on it.
     */
    private final static int MY_PERMISSIONS_REQUEST_ACCESS_CAMERA = 2;
    /**
     * Stays null for a new employee. onCreate sets it once from the intent, and save, isDataValid
     * and the push step all branch on whether it is null.
     */
    private String mEmployeeGuid;
    /**
     * Set only by save(), to the inserted or fetched record; onBackButton reads it afterwards to
     * build the push payload.
     */
    private Employee mEmployee;
    /**
     * Encoded image bytes, or null when there is no photo. Only onCreate and updatePhoto assign
     * it, and save() stores whatever it holds.
     */
    private byte[] mPhoto = null;
    private String mFirstName;
    private String mMiddleName;
    private String mLastName;
    private String mSuffix;
    private String mIdNumber;
    /**
     * Holds the stored Base64 text after onCreate, is decoded to plain text in onCreateView, and
     * is encoded again in save().
     */
    private String mPin;
    private Date mHireDate;
    private Date mBirthDate;
    /**
     * Spinner position used directly as the stored language value, so the spinner's item order
     * must match the stored values.
     */
    private int mLanguage;
    private String mComments;
    /**
     * Null until save() inserts a new employee and sets it true; onBackButton clears it before
     * pushing.
     */
    private Boolean mPushToApi;

    // Contact Info
    private String mMobilePhone;
    private String mHomePhone;
    private String mEmail;

    // Address
    private String mAddress1;
    private String mAddress2;
    private String mCity;
    private String mState;
    private String mZip;

    /**
     * A single fixed file in the external temp folder, shared by the camera and gallery paths.
     * Whether it exists tells onActivityResultPhotoAdd where the picked image came from.
     */
    private File getTempPhotoFile () {
        return new File(Misc.getExternalTempFolder(getContext()), "capturephoto");
    }

    /**
     * Handles results from both the camera (3023) and the gallery (10). It reads the image into
     * the temp file, decodes a reduced bitmap, resizes and rotates it, then encodes it and hands
     * it to updatePhoto.
     */
    private void onActivityResultPhotoAdd (int resultCode, Intent data) {
        try {
            if (resultCode != Activity.RESULT_OK) {
                return;
            }

            File imageFile;

            // Check if we already have the photo
            if (getTempPhotoFile().exists()) {
                imageFile = getTempPhotoFile();
            } else {
                // Save the photo
                Uri imageUri = data.getData();
                imageFile = getTempPhotoFile();
                Misc.writeDataAtUriToFile(getContext(), imageUri, imageFile);
            }

            // Read the scaled down bitmap
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Gives the decoder a 32 KB scratch buffer for its own use.
            options.inTempStorage = new byte[32 * 1024];
            // Decodes at one eighth of the width and height to limit memory. For example, a
            // 4000x3000 image decodes to about 500x375 before the resize step.
            options.inSampleSize = 8;
            Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
            if (bitmap == null) {
                LogFile.e("EMEF:PhotoRaw: decoded bitmap file image was null");
                // Decoding returns null when the file is not a readable image. The temp file is
                // deleted in that case too.
                Toast.makeText(getContext(), DNBridgeHolder.getBridge().localize("Unable to take picture"), Toast.LENGTH_SHORT).show();
                imageFile.delete();
                return;
            }

            // Resize properly
            bitmap = ImageUtil.resizeBitmapForEmployeePhoto(bitmap);

            // Rotate any photos if necessary
            bitmap = ExifHelper.rotateBasedOnOrientation(imageFile.getAbsolutePath(), bitmap);

            // Update the photo
            updatePhoto(getView(), R.id.ImageViewPhoto, "R.id.ImageViewPhoto", ImageUtil.encodeBitmapForInternalStorage(bitmap));

            // Delete the temp file
            imageFile.delete();
        } catch (Exception e) {
            // Any failure is only logged. The temp file is still removed so that a leftover file
            // cannot steer the next result down the camera branch.
            LogFile.e(e);
            getTempPhotoFile().delete();
        }
    }

    /**
     * Runs when the full-screen viewer (request 13) returns. On OK, the bytes it left in
     * PhotoViewFragment replace the current photo; a null result keeps the current one.
     */
    private void onActivityResultViewPhoto (int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        byte[] imageBytes = PhotoViewFragment.getPhotoBytes();
        if (imageBytes == null) {
            return;
        }
        updatePhoto(getView(), R.id.ImageViewPhoto, "R.id.ImageViewPhoto", imageBytes);
    }

    /**
     * Opens the picker at the current birth date, or at today's date when none is set. The
     * "birthDate" tag routes the result in onDateSet.
     */
    private void onButtonBirthDateClick () {
        Calendar calendar = Calendar.getInstance();
        if (mBirthDate != null) {
            calendar.setTime(mBirthDate);
        }

        DatePickerDialogFragment dialog = DatePickerDialogFragment.newInstance(this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        dialog.show(getFragmentManager(), "birthDate");
    }

    /**
     * Opens the picker at the current hire date, or at today's date when none is set. The
     * "hireDate" tag routes the result in onDateSet.
     */
    private void onButtonHireDateClick () {
        Calendar calendar = Calendar.getInstance();
        if (mHireDate != null) {
            calendar.setTime(mHireDate);
        }

        DatePickerDialogFragment dialog = DatePickerDialogFragment.newInstance(this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        dialog.show(getFragmentManager(), "hireDate");
    }

    /**
     * Without the camera permission, this only requests it and shows no choice; a grant then goes
     * straight to the camera in onRequestPermissionsResult. With the permission, the user picks
     * camera or gallery, or goes straight to the gallery on devices without a camera.
     */
    private void onButtonPhotoAddClick () {

        DialogInterface.OnClickListener listener = (dialog, item) -> {
            if (item == 0) {
                onButtonPhotoAddFromCamera();
            }
            if (item == 1) {
                onButtonPhotoAddFromGallery();
            }
        };

        int permissionCheck = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, MY_PERMISSIONS_REQUEST_ACCESS_CAMERA);
        } else {
            // If the device has a camera, show "Take Photo" option
            if (Misc.hasFeatureCamera(getContext())) {
                // The order of these items must match the listener above: index 0 opens the camera
                // and index 1 opens the gallery.
                String[] options = new String[]{ "Take photo", "Select photo from Gallery" };
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setItems(options, listener);
                builder.show();
            } else {
                // Otherwise, just go to gallery
                onButtonPhotoAddFromGallery();
            }
        }
    }

    /**
     * Starts the capture screen inside FragmentContainerActivity, named by its class name. Unlike
     * the gallery path, this leaves the temp file in place. The result comes back as request 3023.
     */
    private void onButtonPhotoAddFromCamera () {
        try {
            // Create and start the intent
            Intent intent = new Intent(getContext(), FragmentContainerActivity.class);
            intent.putExtra("fragmentClassName", "com.taldavel.mobile.common.CameraCaptureFragment");
            startActivityForResult(intent, 3023);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(getContext(), "Camera not available", Toast.LENGTH_LONG).show();
        }
    }

    private void onButtonPhotoAddFromGallery () {
        try {
            // Create and start the intent
            getTempPhotoFile().delete();
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            // Wrapped in a chooser so the user can choose among the installed gallery and file
            // apps; the result comes back as request 10.
            startActivityForResult(Intent.createChooser(intent, "Choose Photo"), 10);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(getContext(), "Gallery not available", Toast.LENGTH_LONG).show();
        }
    }

    private void onButtonPhotoRemoveClick () {
        // Passing null puts the form back into the empty-photo state and clears mPhoto.
        updatePhoto (getView(), R.id.ImageViewPhoto, "R.id.ImageViewPhoto", null);
    }

    /**
     * Hands the current bytes to the viewer through PhotoViewFragment's static setter rather than
     * through the intent, and opens it with rotation allowed. onActivityResultViewPhoto reads the
     * bytes back when the viewer returns.
     */
    private void onButtonPhotoViewClick () {
        // Pass the bytes and no resource id
        PhotoViewFragment.setImageBytes(mPhoto, null);

        // Create and start the intent
        Intent intent = new Intent(getActivity(), FragmentContainerActivity.class);
        intent.putExtra("fragmentClassName", "com.taldavel.mobile.common.PhotoViewFragment");
        intent.putExtra("allowRotation", true);
        startActivityForResult(intent, 13);
    }

    /**
     * Maps a suffix spinner position to its stored text. Position 0, and any position above 5,
     * gives null, meaning no suffix.
     */
    private String suffixIndexToString (int index) {
        switch (index) {
            case 1:
                return "I";
            case 2:
                return "II";
            case 3:
                return "III";
            case 4:
                return "Jr.";
            case 5:
                return "Sr.";
        }

        return null;
    }

    /**
     * Inverse of suffixIndexToString. Null, empty and unknown strings all map to 0. For example,
     * "Jr." gives 4, and 4 maps back to "Jr.", while "Esq." gives 0, which maps back to null.
     */
    private int suffixStringToIndex (String suffix) {
        if (suffix == null) {
            return 0;
        }

        if (suffix.compareTo("") == 0) {
            return 0;
        }

        if (suffix.compareTo("I") == 0) {
            return 1;
        }
        if (suffix.compareTo("II") == 0) {
            return 2;
        }
        if (suffix.compareTo("III") == 0) {
            return 3;
        }
        if (suffix.compareTo("Jr.") == 0) {
            return 4;
        }
        if (suffix.compareTo("Sr.") == 0) {
            return 5;
        }

        return 0;
    }

    private void updateBirthDateButton () {
        Button button = (Button)getView().findViewById(R.id.ButtonBirthDateValue);
        updateDateButtonLabel (button, mBirthDate);
    }

    /**
     * Shows "Choose" when no date is set; otherwise shows the date in the device's short date
     * format.
     */
    private void updateDateButtonLabel (Button button, Date date) {
        if (date == null) {
            button.setText("Choose");
        } else {
            String formattedDate = DateFormat.getDateFormat(getContext()).format(date);
            button.setText(formattedDate);
        }
    }

    private void updateHireDateButton () {
        Button button = (Button)getView().findViewById(R.id.ButtonHireDateValue);
        updateDateButtonLabel (button, mHireDate);
    }

    /**
     * Sends each request code to its handler: 3023 (camera) and 10 (gallery) share the photo-add
     * path, and 13 is the viewer. Any other code goes to the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 3023:
            case 10:
                onActivityResultPhotoAdd(resultCode, data);
                break;
            case 13:
                onActivityResultViewPhoto(resultCode, data);
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Returns false and stays open when validation fails, because isDataValid has already shown
     * the reason. Otherwise it saves, optionally pushes, finishes the activity and returns true.
     */
    @Override
    public boolean onBackButton() {
        if (isDataValid()) {
            save();

            // Push new record to API
            if (Boolean.TRUE.equals(mPushToApi)) {
                // The flag is cleared before the connectivity check, so an offline save is only
                // logged and is not retried by this fragment.
                mPushToApi = false;

                EmployeeDetailsInfo info = EmployeeDetailsInfo.FromEmployee(mEmployee);
                boolean isConnected = Reachability.isConnected(getContext());
                if (isConnected) {
                    LogFile.i(String.format("EMEF:PushNewEmployee:%s", mEmployee.getFirstName()));
                    DNBridgeHolder.getBridge().pushCreatedEmployee(info);

                    // Update status
                    DataContext dataContext = new DataContext(getContext());
                    dataContext.open();
                    String[] guids = { mEmployee.getGuid() };
                    ArrayList<String> listOfGuids = new ArrayList<>(Arrays.asList(guids));
                    dataContext.setEntityStatusWithGuidsNotWritable("Employee", listOfGuids);
                    dataContext.close();
                } else {
                    LogFile.i(String.format("EMEF:OfflineNewEmployee:%s", mEmployee.getFirstName()));
                }
            }

            // save() has already set the activity result carrying the employee guid, so finishing
            // here delivers it.
            getActivity().finish();
            return true;
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With the instance retained across configuration changes, the edited field values survive
        // rotation and the database load below is not repeated.
        setRetainInstance(true);

        // Get employee guid, or, if there is none, it's a new employee
        Intent intent = getActivity().getIntent();
        mEmployeeGuid = intent.getStringExtra("guid");

        // The contact information and address are read before the context is closed. Fields of a
        // new employee stay null, and mLanguage stays 0.
        if (mEmployeeGuid != null) {
            DataContext dataContext = new DataContext(getContext());
            dataContext.open();
            Employee fetchedEmployee = (Employee) dataContext.fetchEntityWithGuid("Employee", mEmployeeGuid);
            ContactInformation contactInformation = fetchedEmployee.getContactInformation();
            Address address = fetchedEmployee.getAddress();
            dataContext.close();

            mPhoto = fetchedEmployee.getPhoto();

            mFirstName = fetchedEmployee.getFirstName();
            mMiddleName = fetchedEmployee.getMiddleName();
            mLastName = fetchedEmployee.getLastName();
            mSuffix = fetchedEmployee.getSuffix();
            mIdNumber = fetchedEmployee.getIdNumber();
            mPin = fetchedEmployee.getPin();
            mHireDate = fetchedEmployee.getHireDate();
            mBirthDate = fetchedEmployee.getBirthDate();
            mLanguage = fetchedEmployee.getLanguage();
            mComments = fetchedEmployee.getComments();

            if (contactInformation != null) {
                mMobilePhone = contactInformation.getContactInfo(Contact.TYPE_MOBILE);
                mHomePhone = contactInformation.getContactInfo(Contact.TYPE_PHONE);
                mEmail = contactInformation.getContactInfo(Contact.TYPE_EMAIL);
            }

            if (address != null) {
                mAddress1 = address.getAddress1();
                mAddress2 = address.getAddress2();
                mCity = address.getCity();
                mState = address.getState();
                mZip = address.getZip();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        getActivity().setTitle("Employee");
        View view = inflater.inflate(R.layout.manage_employee_detail_edit, container, false);

        // Change photo picker icon
        updatePhoto (view, R.id.ImageViewPhoto, "R.id.ImageViewPhoto", mPhoto);

        // First Name
        EditText editText = (EditText)view.findViewById(R.id.EditTextFirstNameValue);
        editText.setText(mFirstName);
        // Each text watcher stores the edited text through Misc.nullIfEmpty, and isDataValid and
        // save() test these fields for null.
        editText.addTextChangedListener(new DefaultTextWatcher() {
            public void afterTextChanged (Editable text) {
                mFirstName = Misc.nullIfEmpty(text.toString());
            }
        });

        // Middle Name
        editText = (EditText)view.findViewById(R.id.EditTextMiddleNameValue);
        editText.setText(mMiddleName);
        editText.addTextChangedListener(new DefaultTextWatcher() {
            public void afterTextChanged (Editable text) {
                mMiddleName = Misc.nullIfEmpty(text.toString());
            }
        });

        // Last Name
        editText = (EditText)view.findViewById(R.id.EditTextLastNameValue);
        editText.setText(mLastName);
        editText.addTextChangedListener(new DefaultTextWatcher() {
            public void afterTextChanged (Editable text) {
                mLastName = Misc.nullIfEmpty(text.toString());
            }
        });

        // ID Number
        editText = (EditText)view.findViewById(R.id.EditTextIdNumberValue);
        editText.setText(mIdNumber);
        editText.addTextChangedListener(new DefaultTextWatcher() {
            public void afterTextChanged (Editable text) {
                mIdNumber = Misc.nullIfEmpty(text.toString());
            }
        });

        // Suffix
        Spinner spinner = (Spinner)view.findViewById(R.id.SpinnerSuffixValue);
        // Selects the stored suffix before attaching the listener. The listener converts positions
        // back to text, so position 0 stores null.
        spinner.setSelection(suffixStringToIndex(mSuffix));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view,  int position, long id) {
                mSuffix = suffixIndexToString(parent.getSelectedItemPosition());
            }
            public void onNothingSelected(AdapterView<?> parent) { }
        });

        // Pin
        editText = (EditText)view.findViewById(R.id.EditTextPinValue);
        // The stored PIN is Base64 text; the field and the length check work on the decoded value.
        mPin = Base64.decodeToString(mPin);
        editText.setText(mPin);
        editText.addTextChangedListener(new DefaultTextWatcher() {
            public void afterTextChanged (Editable text) {
                mPin = Misc.nullIfEmpty(text.toString());
            }
        });

        // Hire date
        Button button = (Button)view.findViewById(R.id.ButtonHireDateValue);
        // The date buttons get their click handlers and their current labels here.
        button.setOnClickListener(v -> onButtonHireDateClick());
        updateDateButtonLabel(button, mHireDate);

        // Birth date
        button = (Button)view.findViewById(R.id.ButtonBirthDateValue);
        button.setOnClickListener(v -> onButtonBirthDateClick());
        updateDateButtonLabel(button, mBirthDate);

        // Language
        spinner = (Spinner)view.findViewById(R.id.SpinnerLanguageValue);
        // The stored language value is used directly as the spinner position.
        spinner.setSelection(mLanguage);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view,  int position, long id) {
                mLanguage = parent.getSelectedItemPosition();
            }
            public void onNothingSelected(AdapterView<?> parent) { }
        });

        // Mobile Phone
        editText = (EditText)view.findViewById(R.id.EditTextMobilePhoneValue);
        editText.setText(mMobilePhone);
        editText.addTextChangedListener(new DefaultTextWatcher() {
            public void afterTextChanged (Editable text) {
                mMobilePhone = Misc.nullIfEmpty(text.toString());
            }
        });

        // Home Phone
        editText = (EditText)view.findViewById(R.id.EditTextHomePhoneValue);
        editText.setText(mHomePhone);
        editText.addTextChangedListener(new DefaultTextWatcher() {
            public void afterTextChanged (Editable text) {
                mHomePhone = Misc.nullIfEmpty(text.toString());
            }
        });

        // Email
        editText = (EditText)view.findViewById(R.id.EditTextEmailValue);
        editText.setText(mEmail);
        editText.addTextChangedListener(new DefaultTextWatcher() {
            public void afterTextChanged (Editable text) {
                mEmail = Misc.nullIfEmpty(text.toString());
            }
        });

        // Address 1
        editText = (EditText)view.findViewById(R.id.EditTextAddress1Value);
        editText.setText(mAddress1);
        editText.addTextChangedListener(new DefaultTextWatcher() {
            public void afterTextChanged (Editable text) {
                mAddress1 = Misc.nullIfEmpty(text.toString());
            }
        });

        // Address 2
        editText = (EditText)view.findViewById(R.id.EditTextAddress2Value);
        editText.setText(mAddress2);
        editText.addTextChangedListener(new DefaultTextWatcher() {
            public void afterTextChanged (Editable text) {
                mAddress2 = Misc.nullIfEmpty(text.toString());
            }
        });

        // City
        editText = (EditText)view.findViewById(R.id.EditTextCityValue);
        editText.setText(mCity);
        editText.addTextChangedListener(new DefaultTextWatcher() {
            public void afterTextChanged (Editable text) {
                mCity = Misc.nullIfEmpty(text.toString());
            }
        });

        // State
        editText = (EditText)view.findViewById(R.id.EditTextStateValue);
        editText.setText(mState);
        editText.addTextChangedListener(new DefaultTextWatcher() {
            public void afterTextChanged (Editable text) {
                mState = Misc.nullIfEmpty(text.toString());
            }
        });

        // Zip
        editText = (EditText)view.findViewById(R.id.EditTextZipValue);
        editText.setText(mZip);
        editText.addTextChangedListener(new DefaultTextWatcher() {
            public void afterTextChanged (Editable text) {
                mZip = Misc.nullIfEmpty(text.toString());
            }
        });

        // Comments
        editText = (EditText)view.findViewById(R.id.EditTextCommentsValue);
        editText.setText(mComments);
        editText.addTextChangedListener(new DefaultTextWatcher() {
            public void afterTextChanged (Editable text) {
                mComments = Misc.nullIfEmpty(text.toString());
            }
        });

        // Replaces the click listeners set above on the two date buttons with ones that call the
        // same handlers.
        Button hireDateButton = (Button)view.findViewById(R.id.ButtonHireDateValue);
        hireDateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onButtonHireDateClick();
            }
        });

        Button birthDateButton = (Button)view.findViewById(R.id.ButtonBirthDateValue);
        birthDateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onButtonBirthDateClick();
            }
        });

        Button saveButton = (Button)view.findViewById(R.id.ButtonSave);
        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Save runs the same validate-save-finish path as the back action.
                onBackButton();
            }
        });

        Button cancelButton = (Button)view.findViewById(R.id.ButtonCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel closes the screen without validation, without saving and without setting
                // a result here.
                getActivity().finish();
            }
        });

        return view;
    }

    /**
     * Applies a picked date to the field chosen by the dialog tag and refreshes that button's
     * label.
     */
    @Override
    public void onDateSet(String tag, int year, int month, int day) {
        // The callback can arrive while the fragment is detached, when there is no view to update.
        if (!this.isAdded()) {
            return;
        }

        if (tag.equalsIgnoreCase("hireDate")) {
            // Starting from the existing value keeps its time of day; a first pick takes the
            // current time instead.
            Calendar calendar = Calendar.getInstance();
            if (mHireDate != null) {
                calendar.setTime(mHireDate);
            }
            calendar.set(Calendar.YEAR, year);
            // Calendar months are zero-based, so a picker month of 0 is January.
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DAY_OF_MONTH, day);
            // Only the seconds are zeroed. Hours, minutes and milliseconds carry over from the
            // starting value.
            calendar.set(Calendar.SECOND, 0);
            mHireDate = new Date(calendar.getTimeInMillis());
            updateHireDateButton ();
        }
        if (tag.equalsIgnoreCase("birthDate")) {
            Calendar calendar = Calendar.getInstance();
            if (mBirthDate != null) {
                calendar.setTime(mBirthDate);
            }
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DAY_OF_MONTH, day);
            calendar.set(Calendar.SECOND, 0);
            mBirthDate = new Date(calendar.getTimeInMillis());
            updateBirthDateButton();
        }
    }

    /**
     * Reacts only to the camera request. An empty result array means the prompt was cancelled, and
     * any denied entry blocks the camera.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_ACCESS_CAMERA: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0) {
                    boolean passedAll = true;
                    for (int perm : grantResults) {
                        if (perm != PackageManager.PERMISSION_GRANTED) {
                            passedAll = false;
                        }
                    }

                    if (passedAll) {
                        // Permission was granted
                        onButtonPhotoAddFromCamera();
                    }
                }
                break;
            }
        }
    }

    /**
     * Writes the edited fields to the database, inserting a new employee or updating the existing
     * one, and sets the activity result to RESULT_OK with the employee guid.
     */
    public void save() {
        // A fresh object is built on every save with only the non-null entries, so a cleared field
        // drops that contact type from the record.
        ContactInformation contactInformation = new ContactInformation();

        if (mHomePhone != null) {
            Contact phoneContact = new Contact();
            // Phone numbers are reformatted with Misc.FormatPhoneNumber before storing, while the
            // email is stored as typed.
            phoneContact.setInfo(Misc.FormatPhoneNumber(mHomePhone));
            contactInformation.setContact(Contact.TYPE_PHONE, phoneContact);
        }

        if (mMobilePhone != null) {
            Contact mobileContact = new Contact();
            mobileContact.setInfo(Misc.FormatPhoneNumber(mMobilePhone));
            contactInformation.setContact(Contact.TYPE_MOBILE, mobileContact);
        }

        if (mEmail != null) {
            Contact emailContact = new Contact();
            emailContact.setInfo(mEmail);
            contactInformation.setContact(Contact.TYPE_EMAIL, emailContact);
        }

        Address address = new Address ();
        // Every save creates a new Address with a new guid, which then replaces the employee's
        // address.
        address.setGuid(Guid.newGuid());
        address.setAddress1(mAddress1);
        address.setAddress2(mAddress2);
        address.setCity(mCity);
        address.setState(mState);
        address.setZip(mZip);

        DataContext dataContext = new DataContext(getContext());
        dataContext.open();
        if (mEmployeeGuid == null) {
            // Insert path: the PIN is stored Base64-encoded, and the guid of the employee from
            // AppSettings is passed along with the form values.
            mEmployee = Employee.insertNew(
                    dataContext,
                    null,
                    mFirstName,
                    mMiddleName,
                    mLastName,
                    mSuffix,
                    mIdNumber,
                    Base64.encodeString(mPin),
                    mHireDate,
                    mBirthDate,
                    mLanguage,
                    mComments,
                    contactInformation,
                    address,
                    null,
                    AppSettings.getEmployeeGuid(getContext()),
                    mPhoto,
                    null,
                    null
            );

            // When the employee from AppSettings has included entities, the new employee is added
            // to that list.
            String currentEmployeeGuid = AppSettings.getEmployeeGuid(getContext());
            if (currentEmployeeGuid != null) {
                boolean entityHasIncluded = IncludedEntity.entityHasIncluded(dataContext, currentEmployeeGuid);
                if (entityHasIncluded) {
                    IncludedEntity.add(dataContext, currentEmployeeGuid, mEmployee.getGuid());
                }
            }

            LogFile.i(String.format("EMEF:CreatedEmployee:%s/%s/%s", mEmployee.getFirstName(), mEmployee.getLastName(), mEmployee.getGuid()));

            // Analytics
            AnalyticsHelper.create(getContext(), AnalyticsHelper.ANALYTICS_FEATURE_EMPLOYEE_DETAIL, AnalyticsHelper.ANALYTICS_PROPERTY_SCREEN);
            // Only the insert path sets the flag, so onBackButton pushes only newly created
            // employees.
            mPushToApi = true;
        } else {
            // Update path: re-fetches the record and overwrites every edited field, including a
            // null photo.
            mEmployee = (Employee)dataContext.fetchEntityWithGuid("Employee", mEmployeeGuid);
            mEmployee.setFirstName(mFirstName);
            mEmployee.setMiddleName(mMiddleName);
            mEmployee.setLastName(mLastName);
            mEmployee.setSuffix(mSuffix);
            mEmployee.setIdNumber(mIdNumber);
            mEmployee.setPin(Base64.encodeString(mPin));
            mEmployee.setHireDate(mHireDate);
            mEmployee.setBirthDate(mBirthDate);
            mEmployee.setLanguage(mLanguage);
            mEmployee.setComments(mComments);
            mEmployee.setContactInformation(contactInformation);
            mEmployee.setAddress(address);
            mEmployee.setPhoto(mPhoto);
            // The modified date is set to the current time on every update.
            mEmployee.setModifiedDate(new Date());
            mEmployee.save(dataContext);

            // Analytics
            AnalyticsHelper.update(getContext(), AnalyticsHelper.ANALYTICS_FEATURE_EMPLOYEE_DETAIL, AnalyticsHelper.ANALYTICS_PROPERTY_SCREEN);
        }
        dataContext.close();

        // Get the data to pass back
        Intent intent = new Intent();
        intent.putExtra("entityGuid", mEmployee.getGuid());
        getActivity().setResult(Activity.RESULT_OK, intent);
    }

    /**
     * Checks the rules in order and stops at the first one that fails, showing its message in a
     * dialog and returning false; true means the form can be saved.
     */
    public boolean isDataValid () {

        if (mFirstName == null) {
            SimpleDialogFragment.newInstance("Enter a first name").show(getFragmentManager(), null);
            return false;
        }

        if (mLastName == null) {
            SimpleDialogFragment.newInstance("Enter a last name").show(getFragmentManager(), null);
            return false;
        }

        // An empty PIN is allowed. A PIN of "123" is rejected, while "1234" passes.
        if ((mPin != null) && (mPin.length() < 4)) {
            SimpleDialogFragment.newInstance("The PIN must be at least 4 digits").show(getFragmentManager(), null);
            return false;
        }

        // The year is taken in the device's default calendar. A hire year of 1899 fails; 1900
        // passes.
        if (mHireDate != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(mHireDate);
            int hireYear = calendar.get(Calendar.YEAR);
            if (hireYear < 1900) {
                SimpleDialogFragment.newInstance("The hire date must be after 1900").show(getFragmentManager(), null);
                return false;
            }
        }

        if (mBirthDate != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(mBirthDate);
            int birthYear = calendar.get(Calendar.YEAR);
            if (birthYear < 1900) {
                SimpleDialogFragment.newInstance("The birth date must be after 1900").show(getFragmentManager(), null);
                return false;
            }

            // A birth date later than the current moment is rejected, including a later time on
            // today's date.
            Date now = Calendar.getInstance().getTime();
            if (mBirthDate.compareTo(now) > 0) {
                SimpleDialogFragment.newInstance("The birth date cannot be in the future").show(getFragmentManager(), null);
                return false;
            }
        }

        // Check if PIN is unique
        DataContext dataContext = new DataContext(getContext());
        dataContext.open();
        Employee existingEmployee = Employee.fetchWithPin(dataContext, mPin);
        dataContext.close();
        // For a new employee, any match rejects the PIN. For an existing employee, a match rejects
        // it only when mPin is non-null and the match's guid differs, ignoring case. For example,
        // editing employee "A" with a PIN held by "B" fails, while re-saving "A" with its own PIN
        // passes.
        if (existingEmployee != null && (mEmployeeGuid == null || (mPin != null && !existingEmployee.getGuid().equalsIgnoreCase(mEmployeeGuid)))) {
            SimpleDialogFragment.newInstance("Choose a different PIN").show(getFragmentManager(), null);
            return false;
        }

        // Check if an employee with the same name, suffix and ID number exists already
        dataContext.open();
        // Looks up an employee with the same first, middle and last name, suffix and ID number.
        BasicEntity sameEmployee = Employee.fetchWithName(dataContext, mFirstName, mMiddleName, mLastName, mSuffix, mIdNumber);
        dataContext.close();
        // Matching the edited employee's own guid is allowed. For a new employee, mEmployeeGuid is
        // null and equalsIgnoreCase(null) is false, so any match rejects.
        if (sameEmployee != null && !sameEmployee.getGuid().equalsIgnoreCase(mEmployeeGuid)) {
            SimpleDialogFragment.newInstance("An employee with this information already exists").show(getFragmentManager(), null);
            return false;
        }

        return true;
    }

    /**
     * Sets mPhoto and the photo buttons together. Null shows the add button and a placeholder
     * image with no click handler; bytes show the decoded image, open the viewer on click and show
     * the remove button.
     */
    private void updatePhoto (View view, int id, String errorString, byte[] photoBytes) {
        if (photoBytes == null) {
            // Set to null and show "empty" state
            mPhoto = null;

            ImageButton photoAddButton = (ImageButton) view.findViewById(R.id.ImageButtonPhotoAdd);
            photoAddButton.setVisibility(View.VISIBLE);
            photoAddButton.setOnClickListener(v -> onButtonPhotoAddClick());

            ImageButton photoRemoveButton = (ImageButton) view.findViewById(R.id.ImageButtonPhotoRemove);
            photoRemoveButton.setVisibility(View.GONE);

            ImageButton rawPhotoButton = (ImageButton) view.findViewById(R.id.ImageButtonPhotoView);
            rawPhotoButton.setOnClickListener(null);
            rawPhotoButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_camera_placeholder));
        } else {
            // Set view and save bytes
            mPhoto = photoBytes;

            // Decodes the full stored bytes for the thumbnail; these bytes have already been
            // reduced by the add path.
            Bitmap decodedPhoto = BitmapFactory.decodeByteArray(mPhoto, 0, mPhoto.length);
            ImageButton rawPhotoButton = (ImageButton) view.findViewById(R.id.ImageButtonPhotoView);
            rawPhotoButton.setImageBitmap(decodedPhoto);
            rawPhotoButton.setOnClickListener(v -> onButtonPhotoViewClick());

            ImageButton photoRemoveButton = (ImageButton) view.findViewById(R.id.ImageButtonPhotoRemove);
            photoRemoveButton.setVisibility(View.VISIBLE);
            photoRemoveButton.setOnClickListener(v -> onButtonPhotoRemoveClick());

            ImageButton photoAddButton = (ImageButton) view.findViewById(R.id.ImageButtonPhotoAdd);
            photoAddButton.setVisibility(View.GONE);
        }
    }
}
