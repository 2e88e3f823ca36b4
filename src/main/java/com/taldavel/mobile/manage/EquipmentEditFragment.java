/*
 * Edits one equipment record: an existing one named by the "guid" intent extra, or a new one when
 * that extra is absent. onCreate copies the stored record into the m-fields, and onCreateView
 * fills the form and attaches listeners that write every edit back into those fields. Photo
 * capture, gallery, photo viewing and jobsite picking start other activities, and onActivityResult
 * routes their results by request code to handlers that update mPhoto or mJobsiteGuid. The save
 * button and back both go through onBackButton, which runs isDataValid and only then calls save
 * and finishes; cancel finishes without saving.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.taldavel.mobile.common.FragmentContainerActivity;
import com.taldavel.mobile.common.PhotoViewFragment;
import com.taldavel.mobile.common.SimpleDialogFragment;
import com.taldavel.mobile.datamodel.BasicEntity;
import com.taldavel.mobile.datamodel.DataContext;
import com.taldavel.mobile.datamodel.EntityViewSettings;
import com.taldavel.mobile.datamodel.Equipment;
import com.taldavel.mobile.datamodel.EquipmentType;
import com.taldavel.mobile.datamodel.Jobsite;
import com.taldavel.mobile.datamodel.Media;
import com.taldavel.mobile.dotnet.DNBridgeHolder;
import com.taldavel.mobile.mobileforms.StoryboardContext;
import com.taldavel.mobile.persistentstate.AppSettings;
import com.taldavel.mobile.util.AnalyticsHelper;
import com.taldavel.mobile.util.Constants;
import com.taldavel.mobile.util.DefaultTextWatcher;
import com.taldavel.mobile.util.ExifHelper;
import com.taldavel.mobile.util.Guid;
import com.taldavel.mobile.util.HostedActivityHooks;
import com.taldavel.mobile.util.ImageUtil;
import com.taldavel.mobile.util.LogFile;
import com.taldavel.mobile.util.Misc;
import com.taldavel.mobilelib.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public class EquipmentEditFragment extends Fragment implements HostedActivityHooks {

    /**
     * Request code for the camera permission prompt; onRequestPermissionsResult matches on it to
     * go on to the camera.
     */
    private static final int MY_PERMISSIONS_REQUEST_ACCESS_CAMERA = 2;

    /**
     * Null means a new record is being created; save inserts in that case and updates the fetched
     * record otherwise.
     */
    private String mEquipmentGuid;

    /**
     * The single photo kept for the record; updatePhoto is the only method that assigns it, so the
     * photo buttons always match it.
     */
    private Media mPhoto;
    private String mName;
    private String mIdNumber;
    private String mAlternateIdNumber;
    private String mDetails;
    private String mJobsiteName;
    private String mJobsiteGuid;
    private String mTypeGuid;
    private String mComments;
    /**
     * Set by the rate text watcher and read only by isDataValid; save parses the rate again from
     * the EditText.
     */
    private Double mRate;
    /**
     * Filled by save and read right after it to report the saved guid back to the calling
     * activity.
     */
    private Equipment mEquipment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the m-fields, including unsaved edits and mPhoto, across
        // configuration changes, so onCreateView can rebuild the form from them.
        setRetainInstance(true);

        mEquipmentGuid = getActivity().getIntent().getStringExtra("guid");
        if (mEquipmentGuid != null) {
            DataContext dc = new DataContext(getContext());
            dc.open();
            Equipment equipment = (Equipment) dc.fetchEntityWithGuid("Equipment", mEquipmentGuid);
            mPhoto = null;
            // Only the first stored photo is edited; save writes back a list holding at most that
            // one photo.
            if (equipment.getPhotos() != null && equipment.getPhotos().size() > 0) {
                mPhoto = equipment.getPhotos().get(0);
            }
            mName = equipment.getName();
            mIdNumber = equipment.getIdNumber();
            mAlternateIdNumber = equipment.getAlternateIdNumber();
            mRate = equipment.getRate();
            mDetails = equipment.getDetails();
            mJobsiteGuid = equipment.getJobsiteGuid();
            EntityViewSettings ovs = AppSettings.getEntityViewSettings(this.getContext(), 2);
            // The jobsite button shows a description built with the stored view settings, or the
            // default label from getJobsiteText when no jobsite is set.
            mJobsiteName = getJobsiteText(dc, ovs, mJobsiteGuid);
            mTypeGuid = equipment.getEquipmentTypeGuid();
            mComments = equipment.getComments();

            dc.close();
        }
    }

    /**
     * Trims the field text and parses it; empty text or a parse failure (logged) gives null. For
     * example " 12.5 " gives 12.5 and "abc" gives null.
     */
    private Double getRateFromEditText() {
        String textValue = ((EditText) getView().findViewById(R.id.EditTextRateValue)).getText().toString().trim();
        textValue = Misc.nullIfEmpty(textValue);
        if (null != textValue) {
            try {
                return Double.valueOf(textValue);
            } catch (Exception ex) {
                LogFile.e(ex);
            }
        }
        return null;
    }

    /**
     * The same fixed file name is used for every capture, so a leftover file would be taken as the
     * next result; onActivityResultPhotoAdd deletes it on both success and failure.
     */
    private File getTempPhotoFile() {
        return new File(Misc.getExternalTempFolder(getContext()), "capturephoto");
    }

    /**
     * Returns the position of the type with the given guid, or 0 when no entry matches, including
     * a null guid; position 0 is the None entry that loadTypeSpinner puts first.
     */
    private int indexForType(View v, String guid) {
        Spinner spinner = v.findViewById(R.id.SpinnerTypeValue);
        ArrayAdapter<EquipmentType> adap = (ArrayAdapter<EquipmentType>) spinner.getAdapter();
        if (adap.getCount() > 0) {
            for (int i = 0; i < adap.getCount(); i++) {
                if (adap.getItem(i).getGuid().equals(guid)) {
                    return i;
                }
            }
        }
        return 0;
    }

    private void loadTypeSpinner(View v) {
        DataContext dc = new DataContext(this.getContext());
        dc.open();
        ArrayList<EquipmentType> list = EquipmentType.getList(dc);
        // add None
        EquipmentType none = new EquipmentType();
        none.setName("None");
        none.setGuid(Constants.GUID_NONE);
        list.add(0, none);

        ArrayAdapter<EquipmentType> adapter = new ArrayAdapter<>(this.getContext(), R.layout.simple_spinner_item, list);
        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);

        Spinner spinner = (Spinner) v.findViewById(R.id.SpinnerTypeValue);
        spinner.setAdapter(adapter);
        dc.close();

    }
    /**
     * Shared by the camera (3023) and gallery (10) results. A temp file that already exists is
     * used directly; otherwise the content at the returned URI is copied into the temp file first.
     */
    private void onActivityResultPhotoAdd(int resultCode, Intent intent) {
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        try {
            File photoFile;

            File tempPhotoFile = getTempPhotoFile();
            if (tempPhotoFile.exists()) {
                photoFile = tempPhotoFile;
            } else {
                Uri taskImgUri;
                taskImgUri = intent.getData();
                photoFile = getTempPhotoFile();
                Misc.writeDataAtUriToFile(this.getContext(), taskImgUri, photoFile);
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inTempStorage = new byte[32 * 1024];
            // Decodes at one eighth of the width and height, so a 4000x3000 image loads as 500x375
            // before the equipment resize.
            options.inSampleSize = 8;
            Bitmap bm = BitmapFactory.decodeFile(photoFile.getAbsolutePath(), options);
            if (bm == null) {
                LogFile.e("EQEF:PhotoRaw: decoded bitmap file image was null");
                Toast.makeText(getContext(), DNBridgeHolder.getBridge().localize("Unable to take picture"), Toast.LENGTH_SHORT).show();
                photoFile.delete();
                return;
            }
            bm = ImageUtil.resizeBitmapForEquipmentPhoto(bm);
            // Rotation reads the EXIF orientation from the file, so the file has to stay on disk
            // until this step is done.
            bm = ExifHelper.rotateBasedOnOrientation(photoFile.getAbsolutePath(), bm);
            Media media = new Media(
                    Guid.newGuid(),
                    2,
                    ImageUtil.encodeBitmapForInternalStorage(bm),
                    mEquipmentGuid,
                    new Date());
            // Only the form is updated here; the photo is stored when save runs.
            updatePhoto(getView(), R.id.ImageViewPhoto, "R.id.ImageViewPhoto", media);
            photoFile.delete();
        } catch (Exception e) {
            LogFile.e(e);
            getTempPhotoFile().delete();
        }
    }

    /**
     * Both jobsite guid and name must be present in the returned storyboard context; otherwise the
     * current jobsite and button label stay unchanged.
     */
    private void onActivityResultStoryboard(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) { return; }
        Bundle context = data.getExtras().getBundle("storyboardContext");
        if (context.getString("jobsiteGuid") == null) return;
        if (context.getString("jobsiteName") == null) return;
        View v = getView();
        mJobsiteGuid = context.getString("jobsiteGuid");
        ((Button)v.findViewById(R.id.ButtonJobsite)).setText(context.getString("jobsiteName"));
    }

    /**
     * The viewer hands its bytes back through a static holder on PhotoViewFragment; they replace
     * the current photo as a new Media with a fresh guid.
     */
    private void onActivityResultViewPhoto(int resultCode, Intent intent) {
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        byte[] photoBytes = PhotoViewFragment.getPhotoBytes();
        if (photoBytes != null) {
            Media media = new Media(Guid.newGuid(), 2, photoBytes, mEquipmentGuid, new Date());
            updatePhoto(getView(), R.id.ImageViewPhoto, "R.id.ImageViewPhoto", media);
        }
    }

    /**
     * Starts a storyboard that holds only the jobsite page; the choice is read back by
     * onActivityResultStoryboard from the "storyboardContext" bundle.
     */
    private void onButtonJobsiteClick() {
        Bundle context = new Bundle();
        StoryboardContext.addPage(context, Constants.GUID_STORYBOARD_PAGE_JOBSITE);
        StoryboardContext.showNextPageOrClose(context, this.getContext(), EquipmentEditFragment.this, null, "next");
    }

    private void onButtonPhotoAddClick() {
        // Item indexes match the order of takePhotoStrings: 0 opens the camera and 1 opens the
        // gallery.
        DialogInterface.OnClickListener listener = (dialog, index) -> {
            if (index == 0) { onButtonPhotoAddFromCamera(); }
            if (index == 1) { onButtonPhotoAddFromGallery(); }
        };
        // Without camera permission no chooser is shown; the request goes out, and on grant
        // onRequestPermissionsResult opens the camera directly.
        if (ContextCompat.checkSelfPermission(this.getActivity(),
                Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {

            // Permission is not granted
            requestPermissions(
                    new String[]{Manifest.permission.CAMERA},
                    MY_PERMISSIONS_REQUEST_ACCESS_CAMERA);

        } else {
            // Permission has already been granted
            if (Misc.hasFeatureCamera(this.getContext())) {
                String[] takePhotoStrings = new String[] { "Take photo", "Select photo from Gallery" };
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setItems(takePhotoStrings, listener);
                builder.show();
            } else {
                // Devices without a camera skip the chooser and go straight to the gallery.
                onButtonPhotoAddFromGallery();
            }
        }

    }

    private void onButtonPhotoAddFromCamera() {

        try {
            Intent intent = new Intent(this.getContext(), FragmentContainerActivity.class);
            intent.putExtra("fragmentClassName", "com.taldavel.mobile.common.CameraCaptureFragment");
            // Request code 3023 shares the photo-add result path with the gallery's code 10.
            startActivityForResult(intent, 3023);
        } catch (ActivityNotFoundException anfe) {
            Toast toast = Toast.makeText(this.getContext(), "Camera not available", Toast.LENGTH_LONG);
            toast.show();
        }
    }

    private void onButtonPhotoAddFromGallery() {
        try {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            // The chooser lets the user pick among apps that can return an image; the result comes
            // back under code 10.
            startActivityForResult(Intent.createChooser(intent, "Choose Photo"), 10);
        } catch (ActivityNotFoundException anfe) {
            Toast toast = Toast.makeText(this.getContext(), "Gallery not available", Toast.LENGTH_LONG);
            toast.show();
        }
    }

    private void onButtonPhotoRemoveClick() {
        // Clearing sets mPhoto to null, so the next save stores no photos for the record.
        updatePhoto(getView(), R.id.ImageViewPhoto, "R.id.ImageViewPhoto", null);
    }

    private void onButtonPhotoViewClick() {
        // Only reachable while a photo is shown, because updatePhoto sets this click listener only
        // when mPhoto is non-null; the bytes reach the viewer through its static setter.
        PhotoViewFragment.setImageBytes(mPhoto.getData(), null);
        Intent intent = new Intent(getActivity(), FragmentContainerActivity.class);
        intent.putExtra("fragmentClassName", PhotoViewFragment.class.getName());
        intent.putExtra("allowRotation", true);
        startActivityForResult(intent, 13);
    }

    private EquipmentType typeForIndex(int index) {
        View v = getView();
        Spinner spinner = (Spinner) v.findViewById(R.id.SpinnerTypeValue);
        ArrayAdapter<EquipmentType> adap = (ArrayAdapter<EquipmentType>) spinner.getAdapter();
        return adap.getItem(index);
    }

    /**
     * Checks run in order and stop at the first failure, showing a dialog and returning false,
     * which keeps the screen open.
     */
    public boolean isDataValid() {
        // Rate range check
        if (mRate != null && mRate > 9.999999999E07) {
            SimpleDialogFragment df = SimpleDialogFragment.newInstance("Rate must be less than 100 million");
            df.show(getFragmentManager(), null);
            return false;
        }

        // Name presence check
        if (mName == null) {
            SimpleDialogFragment df = SimpleDialogFragment.newInstance("Enter a name");
            df.show(getFragmentManager(), null);
            return false;
        }

        // Name duplication check
        DataContext dc = new DataContext(getContext());
        dc.open();
        // A match on name and id number is a conflict only when its guid differs from this
        // record's. For a new record mEquipmentGuid is null, so equalsIgnoreCase returns false and
        // any match is rejected.
        BasicEntity existingEquipment = Equipment.fetchWithName(dc, mName, mIdNumber);
        dc.close();
        if (existingEquipment != null) {
            if (!existingEquipment.getGuid().equalsIgnoreCase(mEquipmentGuid)) {
                SimpleDialogFragment df = SimpleDialogFragment.newInstance("Equipment with this information already exists");
                df.show(getFragmentManager(), null);
                return false;
            }
        }

        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Codes 3023 and 10 both carry a new photo, 13 comes from the photo viewer and 19 carries
        // a storyboard result; other codes go to the superclass.
        switch (requestCode) {
            case 3023:
            case 10:
                onActivityResultPhotoAdd(resultCode, data);
                break;
            case 13:
                onActivityResultViewPhoto(resultCode, data);
                break;
            case 19:
                onActivityResultStoryboard(resultCode, data);
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public boolean onBackButton() {
        // The save button calls this too, so saving from either path always validates first, then
        // saves and finishes.
        if (isDataValid()) {
            save();
            getActivity().finish();
            return true;
        }
        // The activity will stay as is per our veto
        return false;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        getActivity().setTitle("Equipment");

        View v = inflater.inflate(R.layout.manage_equipment_detail_edit, container, false);

        // Builds the photo area from mPhoto, so a photo retained across recreation is shown again.
        updatePhoto(v, R.id.ImageViewPhoto, "R.id.ImageViewPhoto", mPhoto);

        // wire up name control
        TextView textView = (EditText) v.findViewById(R.id.EditTextNameValue);
        textView.setText(mName);
        textView.addTextChangedListener(
                new DefaultTextWatcher() {
                    @Override
                    public void afterTextChanged(Editable text) {
                        // Every text watcher turns empty text into null, so cleared fields are
                        // stored as null, not as empty strings.
                        mName = Misc.nullIfEmpty(text.toString());
                    }
                });

        // wire up idnumber control
        textView = (EditText) v.findViewById(R.id.EditTextIdNumberValue);
        textView.setText(mIdNumber);
        textView.addTextChangedListener(
                new DefaultTextWatcher() {
                    @Override
                    public void afterTextChanged(Editable text) {
                        mIdNumber = Misc.nullIfEmpty(text.toString());
                    }
                });

        // wire up alternate idnumber control
        textView = (EditText) v.findViewById(R.id.EditTextAlternateIdNumberValue);
        textView.setText(mAlternateIdNumber);
        textView.addTextChangedListener(
                new DefaultTextWatcher() {
                    @Override
                    public void afterTextChanged(Editable text) {
                        mAlternateIdNumber = Misc.nullIfEmpty(text.toString());
                    }
                });

        // wire up rate control
        textView = (EditText) v.findViewById(R.id.EditTextRateValue);
        // A null rate leaves the field empty instead of showing a formatted zero.
        if (mRate != null) {
            textView.setText(Misc.formatCurrencyForEditing(mRate));
        }
        textView.addTextChangedListener(
                new DefaultTextWatcher() {
                    @Override
                    public void afterTextChanged(Editable text) {
                        try {
                            // Empty or unparsable text throws and clears mRate, matching the
                            // null rate that save stores through getRateFromEditText.
                            mRate = Double.valueOf(text.toString());
                        } catch (Exception ex) {
                            mRate = null;
                        }
                    }
                });

        // wire up details control
        textView = (EditText) v.findViewById(R.id.EditTextDetailsValue);
        textView.setText(mDetails);
        textView.addTextChangedListener(
                new DefaultTextWatcher() {
                    @Override
                    public void afterTextChanged(Editable text) {
                        mDetails = Misc.nullIfEmpty(text.toString());
                    }
                });

        Button btn = (Button) v.findViewById(R.id.ButtonJobsite);
        // The label is the jobsite description from onCreate, or the default text when no jobsite
        // is set.
        btn.setText(mJobsiteName);
        btn.setOnClickListener(v1 -> onButtonJobsiteClick());

        // populate the type spinner
        loadTypeSpinner(v);
        Spinner spinner = (Spinner) v.findViewById(R.id.SpinnerTypeValue);
        // An unknown or null type guid selects position 0, the None entry.
        spinner.setSelection(indexForType(v, mTypeGuid));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                Spinner spinner = (Spinner) parent;
                // Writes the selected entry's guid back, so choosing None stores GUID_NONE, which
                // save converts to null.
                mTypeGuid = typeForIndex(spinner.getSelectedItemPosition()).getGuid();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });

        // wire up comments control
        textView = (EditText) v.findViewById(R.id.EditTextCommentsValue);
        textView.setText(mComments);
        textView.addTextChangedListener(
                new DefaultTextWatcher() {
                    @Override
                    public void afterTextChanged(Editable text) {
                        mComments = Misc.nullIfEmpty(text.toString());
                    }
                });


        // wire up the save button
        Button saveButton = (Button) v.findViewById(R.id.ButtonSave);
        // Goes through onBackButton so the same validation, save and finish apply.
        saveButton.setOnClickListener(v1 -> onBackButton());

        // wire up the cancel button
        Button cancelButton = (Button) v.findViewById(R.id.ButtonCancel);
        // Finishes without calling save or setResult, so nothing from the form is stored.
        cancelButton.setOnClickListener(v12 -> getActivity().finish());

        return v;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_ACCESS_CAMERA: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0) {

                    // check all requested permissions were granted
                    boolean permissionsWereAllGranted = true;
                    for (int result : grantResults) {
                        if (result != PackageManager.PERMISSION_GRANTED) {
                            permissionsWereAllGranted = false;
                        }
                    }

                    // On grant the camera opens directly and the camera-or-gallery chooser is not
                    // shown.
                    if (permissionsWereAllGranted == true) {
                        onButtonPhotoAddFromCamera();
                    } else {
                        // permission denied... skip it
                    }
                    return;
                }
            }
        }
    }

    /**
     * Writes the form fields to storage but does not finish the activity; callers run isDataValid
     * first. It needs a live view, because the rate is read from the EditText.
     */
    public void save() {
        Double rate = getRateFromEditText();

        // mTypeGuid comes from the spinner, where GUID_NONE marks the None entry; it is stored as
        // null.
        if (mTypeGuid.equals(Constants.GUID_NONE)) {
            mTypeGuid = null;
        }

        // No photo gives a null list, and the update branch writes that null list over the
        // record's photos.
        ArrayList<Media> photos = null;
        if (mPhoto != null) {
            photos = new ArrayList<Media>();
            photos.add(mPhoto);
        }

        DataContext dc = new DataContext(getContext());
        dc.open();
        if (mEquipmentGuid == null) {
            // A new record is stamped with the employee guid from AppSettings; the update branch
            // leaves that value as it was.
            mEquipment = Equipment.insertNew(dc, mName, mIdNumber, mDetails, mJobsiteGuid, mTypeGuid, mAlternateIdNumber, rate, mComments, AppSettings.getEmployeeGuid(getContext()), photos);
            AnalyticsHelper.create(this.getContext(), AnalyticsHelper.ANALYTICS_FEATURE_EQUIPMENT_DETAIL, AnalyticsHelper.ANALYTICS_PROPERTY_SCREEN);
        } else {
            mEquipment = (Equipment) dc.fetchEntityWithGuid("Equipment", mEquipmentGuid);
            mEquipment.setName(mName);
            mEquipment.setIdNumber(mIdNumber);
            mEquipment.setDetails(mDetails);
            mEquipment.setJobsiteGuid(mJobsiteGuid);
            mEquipment.setEquipmentTypeGuid(mTypeGuid);
            mEquipment.setAlternateIdNumber(mAlternateIdNumber);
            mEquipment.setRate(rate);
            mEquipment.setComments(mComments);
            // Only updates set a modified date here; insertNew receives no date.
            mEquipment.setModifiedDate(new Date());
            mEquipment.setPhotos(photos);
            mEquipment.save(dc);
            AnalyticsHelper.update(getContext(), AnalyticsHelper.ANALYTICS_FEATURE_EQUIPMENT_DETAIL, AnalyticsHelper.ANALYTICS_PROPERTY_SCREEN);
        }
        dc.close();

        Intent intent = new Intent();
        // The calling activity gets the saved record's guid under "entityGuid" with RESULT_OK.
        intent.putExtra("entityGuid", mEquipment.getGuid());
        getActivity().setResult(Activity.RESULT_OK, intent);
    }

    public static String getJobsiteText(DataContext dc, EntityViewSettings ovs, String jobsiteGuid) {
        // Used when the guid is null or no jobsite with that guid exists.
        String result = "Choose location..";

        if (jobsiteGuid != null) {
            Jobsite jobsite = Jobsite.fetchWithGuid(dc, jobsiteGuid);
            if (jobsite != null) {
                result = jobsite.getDescription(ovs);
            }
        }

        return result;
    }

    /**
     * Keeps mPhoto and the three photo buttons in step. With no photo the add button shows and the
     * view button has a placeholder and no click action. With a photo the view button shows the
     * full decoded image and opens the viewer, and remove replaces add.
     */
    private void updatePhoto(View v, int imageViewId, String imageViewIdName, Media media) {
        if (media == null) {
            mPhoto = null;
            ImageButton ib = (ImageButton) v.findViewById(R.id.ImageButtonPhotoAdd);
            ib.setVisibility(View.VISIBLE);
            ib.setOnClickListener(v1 -> onButtonPhotoAddClick());
            ib = (ImageButton) v.findViewById(R.id.ImageButtonPhotoRemove);
            ib.setVisibility(View.GONE);
            ib = (ImageButton) v.findViewById(R.id.ImageButtonPhotoView);
            ib.setOnClickListener(null);
            ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_camera_placeholder));
        } else {
            mPhoto = media;
            Bitmap bitmap = BitmapFactory.decodeByteArray(media.getData(), 0, media.getData().length);
            ImageButton ib = (ImageButton) v.findViewById(R.id.ImageButtonPhotoView);
            ib.setImageBitmap(bitmap);
            ib.setOnClickListener(v2 -> { onButtonPhotoViewClick(); });
            ib = (ImageButton) v.findViewById(R.id.ImageButtonPhotoRemove);
            ib.setVisibility(View.VISIBLE);
            ib.setOnClickListener(v3 -> onButtonPhotoRemoveClick());
            (v.findViewById(R.id.ImageButtonPhotoAdd)).setVisibility(View.GONE);
        }
    }
}
