/*
 * Builds the screen that creates a new field note or edits an existing one, chosen by whether the
 * hosting activity's intent carries a "fieldNoteGuid" extra. The fragment keeps the note's
 * comments, association, kind, photos and recordings in its own fields. The views are rebuilt from
 * those fields whenever they are recreated. Photos, drawings, entity choices and recordings come
 * back through activity results, a static handoff on PhotoViewFragment and a broadcast receiver
 * registered between onResume and onPause. save writes the fields through a DataContext and
 * broadcasts a change; onButtonSaveClick and onBackButton decide when saving happens and whether
 * the screen closes or resets for another note.
 */
package com.taldavel.mobile.fieldnotes;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.taldavel.mobile.common.AudioPlaybackDialogFragment;
import com.taldavel.mobile.common.AudioPlayerThread;
import com.taldavel.mobile.common.AudioRecordDialogFragment;
import com.taldavel.mobile.common.FragmentContainerActivity;
import com.taldavel.mobile.common.PhotoViewFragment;
import com.taldavel.mobile.common.SimpleDialogFragment;
import com.taldavel.mobile.datamodel.DataContext;
import com.taldavel.mobile.datamodel.FieldNote;
import com.taldavel.mobile.datamodel.Media;
import com.taldavel.mobile.datamodel.SiteHubFeedEvent;
import com.taldavel.mobile.dotnet.DNBridgeHolder;
import com.taldavel.mobile.mobileforms.StoryboardContext;
import com.taldavel.mobile.persistentstate.AppSettings;
import com.taldavel.mobile.synchronization.NetworkScheduler;
import com.taldavel.mobile.synchronization.operations.SendSiteHubEventsOperation;
import com.taldavel.mobile.util.AnalyticsHelper;
import com.taldavel.mobile.util.Constants;
import com.taldavel.mobile.util.DefaultTextWatcher;
import com.taldavel.mobile.util.ExifHelper;
import com.taldavel.mobile.util.Guid;
import com.taldavel.mobile.util.ImageUtil;
import com.taldavel.mobile.util.LocationHelper;
import com.taldavel.mobile.util.LogFile;
import com.taldavel.mobile.util.Misc;
import com.taldavel.mobilelib.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

/**
 * Acts as the listener for the "Do you want to save your changes?" dialog that onBackButton shows,
 * so dialog button taps come back into this fragment.
 */
public class FieldNoteEditFragment extends Fragment implements SimpleDialogFragment.SimplePositiveNegativeDialogFragmentListener {

    /**
     * The tag is the one given to show() in onBackButton; only "saveChanges" triggers a save, and
     * that save still runs full validation with messages.
     */
    @Override
    public void onSimpleDialogPositiveButtonTap(String tag) {

        // Yes, I want to save changes

        if (tag.equals("saveChanges"))
            onButtonSaveClick();
    }

    /**
     * Choosing Cancel in the save prompt does nothing, so the user stays on the screen with the
     * edits intact.
     */
    @Override
    public void onSimpleDialogNegativeButtonTap(String tag) {
    }

    /**
     * Permission request codes matched in onRequestPermissionsResult; the record-audio code is the
     * one requested in onButtonRecordingAddClick.
     */
    private static final int MY_PERMISSIONS_REQUEST_ACCESS_CAMERA = 2;
    private static final int MY_PERMISSIONS_REQUEST_ACCESS_RECORD_AUDIO = 3;

    /**
     * Created anew in every onResume and unregistered in onPause, so a recording broadcast that
     * arrives while paused is not delivered here.
     */
    private BroadcastReceiver _receiver;

    /**
     * Kept in step with the comments EditText by a text watcher from onCreateView; onBackButton
     * reads this field, while isDataValid reads the EditText directly.
     */
    private String _comments;
    /**
     * Set to 1 through 4 by onActivityResultStoryboard for employee, jobsite, activity and
     * equipment choices, and to 0 when cleared; save adds a feed event only when it is 2.
     */
    private int _kind;
    private String _assocGuid;
    /**
     * Shown as the entity button's text; an empty value leaves the button unrevealed in
     * onCreateView.
     */
    private String _assocName;
    /**
     * Null for a new note and stays null after a save-and-clear, so new Media objects are built
     * with a null parent guid in that case.
     */
    private String _fieldNoteGuid;
    /**
     * Photo Media items; an item's drawing overlay hangs off it through getMedia/setMedia rather
     * than being a separate list entry.
     */
    private ArrayList<Media> _photos;
    private ArrayList<Media> _recordings;

    /**
     * Computes BitmapFactory's inSampleSize from the shorter side of the decoded bounds. A
     * 3000x4000 photo gives floor(3000 / 480) = 6. A 400x300 image gives 0, which BitmapFactory
     * treats like 1, meaning no subsampling.
     */
    private int getSampleFactor(BitmapFactory.Options options) {

        int widest_dimension = Math.min(options.outWidth, options.outHeight);
        int target_image_dimension = 480;
        return (int) Math.floor((double) widest_dimension / (double) target_image_dimension);
    }

    /**
     * Same fixed file name every time, so at most one pending capture exists; its presence is how
     * onActivityResultPhotoAdd tells a camera result from a gallery result.
     */
    private File getTempPhotoFile() {

        return new File(Misc.getExternalTempFolder(getContext()), "capturephoto");
    }

    /**
     * Photos and recordings share one limit. For example, 3 photos + 2 recordings = 5 blocks any
     * further add and shows the toast. The check runs before a capture starts, not when the result
     * arrives.
     */
    private boolean maxAttachmentsReached() {

        if (_photos.size() + _recordings.size() >= 5) {
            Toast.makeText(getContext(), "You have reached the 5 attachment limit", Toast.LENGTH_SHORT).show();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Linear, case-insensitive guid match that returns the first hit or null. Callers that
     * dereference the result depend on the guid coming from a view tag built from the same list.
     */
    private Media mediaWithGuid(ArrayList<Media> list, String guid) {

        for (Iterator<Media> iterator = list.iterator(); iterator.hasNext();) {
            Media media = iterator.next();
            if (media.getGuid().equalsIgnoreCase(guid))
                return media;
        }
        return null;
    }

    /**
     * Handles results for request codes 10 (gallery chooser) and 3023 (camera capture screen). The
     * photo is normalised into one temp file, decoded twice (bounds only, then subsampled),
     * resized, rotated from its EXIF orientation, and stored as encoded bytes in a new photo
     * Media. A matching row is then added to the photo list.
     */
    private void onActivityResultPhotoAdd(int resultCode, Intent intent) {

        // CANCEL - user did not choose photo or change media

        if (resultCode != Activity.RESULT_OK)
            return;

        // PROCESS RESULT

        try {
            File tempImageFile;
            // An existing temp file means the camera screen wrote the picture there. Otherwise the
            // intent's content Uri, from the gallery, is copied into the same file so the rest of
            // the method works on one path.
            if (getTempPhotoFile().exists()) {
                tempImageFile = getTempPhotoFile();
            } else {
                Uri selectedImage = intent.getData();
                tempImageFile = getTempPhotoFile();
                Misc.writeDataAtUriToFile(this.getContext(), selectedImage, tempImageFile);
            }
            BitmapFactory.Options rawOptions = new BitmapFactory.Options();
            // The first decode only fills outWidth and outHeight without allocating pixels; those
            // sizes feed getSampleFactor for the real decode.
            rawOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(tempImageFile.getAbsolutePath(), rawOptions);
            LogFile.i("FLDN:PhotoRaw:" + rawOptions.outWidth + "x" + rawOptions.outHeight);
            String mediaGuid = Guid.newGuid();
            BitmapFactory.Options sampleOptions = new BitmapFactory.Options();
            sampleOptions.inTempStorage = new byte[32 * 1024];
            sampleOptions.inSampleSize = getSampleFactor(rawOptions);
            Bitmap bitmap = BitmapFactory.decodeFile(tempImageFile.getAbsolutePath(), sampleOptions);
            // A file that cannot be decoded stops here with a toast; no Media is added. The
            // finally block still removes the temp file.
            if (bitmap == null) {
                LogFile.e("FLDN:PhotoRaw: decoded bitmap file image was null");
                Toast.makeText(getContext(), DNBridgeHolder.getBridge().localize("Unable to take picture"), Toast.LENGTH_SHORT).show();
                return;
            }
            Bitmap resizedBitmap = ImageUtil.resizeBitmapForFieldNotePhoto(bitmap);
            // Rotation reads the EXIF data from the original temp file, so the file must still
            // exist at this point; it is deleted only afterwards.
            Bitmap rotatedBitmap = ExifHelper.rotateBasedOnOrientation(tempImageFile.getAbsolutePath(), resizedBitmap);
            Media new_media = new Media(mediaGuid, 2, ImageUtil.encodeBitmapForInternalStorage(rotatedBitmap), _fieldNoteGuid, new Date());
            _photos.add(new_media);
            LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
            // Each row is tagged with the media guid; the remove button, the photo viewer result
            // and onButtonPhotoRemoveClick all find the row again by that tag.
            LinearLayout linearLayout = (LinearLayout)inflater.inflate(R.layout.common_photo_item, null);
            linearLayout.setTag(mediaGuid);
            ImageButton buttonRemove = (ImageButton) linearLayout.findViewById(R.id.FieldNoteDetailPhotoButtonRemove);
            buttonRemove.setOnClickListener(v -> {
                FieldNoteEditFragment.this.onButtonPhotoRemoveClick(mediaGuid);
            });
            ((LinearLayout) getView().findViewById(R.id.FieldNoteDetailPhotoItemsLinearLayout)).addView(linearLayout);
            Bitmap thumbnail = createPhotoThumbnail(rotatedBitmap);
            ImageView imageView = (ImageView) linearLayout.findViewById(R.id.FieldNoteDetailPhotoImageView);
            imageView.setImageBitmap(thumbnail);
            imageView.setOnClickListener(v -> {
                onButtonPhotoViewClick(mediaGuid);
            });
            tempImageFile.delete();
        } catch (Exception e) {
            LogFile.e(e);
        } finally {
            // Runs on success, on a decode failure and on any exception. Because of this, a
            // leftover file cannot make the next gallery result be taken for a camera capture.
            getTempPhotoFile().delete();
        }
    }

    /**
     * Applies an entity picked in the storyboard, read from the "storyboardContext" bundle in the
     * result. Each guid/name pair is checked in turn. If several are present, the last one wins,
     * so a bundle with both employee and equipment pairs ends with kind 4.
     */
    private void onActivityResultStoryboard(int resultCode, Intent intent) {

        // CANCEL - user chose to do nothing

        if (resultCode != Activity.RESULT_OK)
            return;

        Bundle parentStoryboardContext = intent.getExtras().getBundle("storyboardContext");

        if (parentStoryboardContext.getString("employeeGuid") != null && parentStoryboardContext.getString("employeeName") != null) {
            _assocGuid = parentStoryboardContext.getString("employeeGuid");
            _assocName = parentStoryboardContext.getString("employeeName");
            _kind = 1;
            ((Button) getView().findViewById(R.id.ButtonEntity)).setText(_assocName);
        }
        if (parentStoryboardContext.getString("jobsiteGuid") != null && parentStoryboardContext.getString("jobsiteName") != null) {
            _assocGuid = parentStoryboardContext.getString("jobsiteGuid");
            _assocName = parentStoryboardContext.getString("jobsiteName");
            _kind = 2;
            ((Button) getView().findViewById(R.id.ButtonEntity)).setText(_assocName);
        }
        if (parentStoryboardContext.getString("activityGuid") != null && parentStoryboardContext.getString("activityName") != null) {
            _assocGuid = parentStoryboardContext.getString("activityGuid");
            _assocName = parentStoryboardContext.getString("activityName");
            _kind = 3;
            ((Button) getView().findViewById(R.id.ButtonEntity)).setText(_assocName);
        }
        if (parentStoryboardContext.getString("equipmentGuid") != null && parentStoryboardContext.getString("equipmentName") != null) {
            _assocGuid = parentStoryboardContext.getString("equipmentGuid");
            _assocName = parentStoryboardContext.getString("equipmentName");
            _kind = 4;
            ((Button) getView().findViewById(R.id.ButtonEntity)).setText(_assocName);
        }

        // The button is revealed, the label hidden and the icon changed to a pencil only when the
        // button now has text. A result without any complete pair leaves the previous state.
        Button button = (Button) getView().findViewById(R.id.ButtonEntity);
        if (button.getText().length() > 0) {
            button.setVisibility(View.VISIBLE);
            ((TextView) getView().findViewById(R.id.SubjectLabelView)).setVisibility(View.GONE);
            ((ImageButton) getView().findViewById(R.id.ImageButtonEntity)).setImageResource(R.drawable.ic_pencil);
        }
    }

    /**
     * Handles the photo viewer's result for request code 13. Edited bytes are taken from
     * PhotoViewFragment's static getters rather than from the intent; the intent only supplies the
     * "photoTag" guid set in onButtonPhotoViewClick.
     */
    private void onActivityResultViewPhoto(int resultCode, Intent intent) {

        // CANCEL - user did not change media

        if (resultCode != Activity.RESULT_OK)
            return;

        // PROCESS RESULT

        byte[] photoData = PhotoViewFragment.getPhotoBytes();
        byte[] overlayData = PhotoViewFragment.getOverlayBytes();

        // No photo bytes and no overlay bytes means nothing changed, so the model and row are left
        // as they are.
        if (photoData == null && overlayData == null)
            return;

        String photoGuid = intent.getStringExtra("photoTag");
        Media media = mediaWithGuid(_photos, photoGuid);

        if (photoData != null) {
            media.setData(photoData);
        }

        // A drawing either replaces the data of the existing overlay Media or creates one whose
        // parent guid is the photo's guid. Either way, a photo holds at most one overlay.
        if (overlayData != null) {
            if (media.getMedia() != null) {
                media.getMedia().setData(overlayData);
            } else {
                Media overlay = new Media(Guid.newGuid(), 2, overlayData, media.getGuid(), new Date());
                media.setMedia(overlay);
            }
            AnalyticsHelper.draw(getContext(), AnalyticsHelper.ANALYTICS_FEATURE_FIELD_NOTE_DETAIL, AnalyticsHelper.ANALYTICS_PROPERTY_PHOTO);
        }

        LinearLayout photosLayout = (LinearLayout) getView().findViewById(R.id.FieldNoteDetailPhotoItemsLinearLayout);
        View photoItemView = photosLayout.findViewWithTag(photoGuid);

        // Rows with an overlay show the photo and drawing combined by ImageUtil.compositeBitmaps;
        // plain photos are decoded from their stored bytes.
        Bitmap mediaBitmap;
        if (media.getMedia() != null) {
            mediaBitmap = ImageUtil.compositeBitmaps(media.getData(), media.getMedia().getData());
        } else {
            mediaBitmap = BitmapFactory.decodeByteArray(media.getData(), 0, media.getData().length);
        }
        Bitmap thumbnail = createPhotoThumbnail(mediaBitmap);
        ImageView imageView = (ImageView) photoItemView.findViewById(R.id.FieldNoteDetailPhotoImageView);
        imageView.setImageBitmap(thumbnail);
    }

    /**
     * Returns the given bitmap unchanged, so rows display the full decoded image.
     */
    private Bitmap createPhotoThumbnail(Bitmap bitmap) {
        return bitmap;
    }

    /**
     * Starts the entity-selection storyboard with the entity page. The "restrictedTypes" setting
     * is passed only when it is non-empty.
     */
    private void onButtonEntityClick() {

        // START STORYBOARD

        Bundle storyboardContext = new Bundle();
        StoryboardContext.addPage(storyboardContext, Constants.GUID_STORYBOARD_PAGE_ENTITY);
        String restrictionType = AppSettings.getRestrictedFieldNoteTypes(getContext());
        if (restrictionType != null && restrictionType.length() > 0)
            storyboardContext.putString("restrictedTypes", restrictionType);
        StoryboardContext.showNextPageOrClose(storyboardContext, getContext(), this, null, "next");
    }

    /**
     * The attachment limit is checked before the source dialog appears. Devices with a camera get
     * a two-item chooser whose positions 0 and 1 map to camera and gallery. Devices without one go
     * straight to the gallery.
     */
    private void onButtonPhotoAddClick() {

        // VALIDATE

        if (maxAttachmentsReached()) {
            return;
        }

        // DEFINE DIALOG LISTENER

        DialogInterface.OnClickListener dialogListener = (dialog, which) -> {
            if (which == 0)
                FieldNoteEditFragment.this.onButtonPhotoAddFromCamera();
            if (which == 1)
                FieldNoteEditFragment.this.onButtonPhotoAddFromGallery();
        };

        // START APPROPRIATE SOURCE

        if (Misc.hasFeatureCamera(getContext())) {
            String[] items = {"Take photo", "Select photo from Gallery"};
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setItems(items, dialogListener);
            builder.show();
        } else {
            onButtonPhotoAddFromGallery();
        }
    }

    /**
     * Opens the in-app camera screen hosted by FragmentContainerActivity under request code 3023.
     * onActivityResult sends that code to the same handler as gallery results.
     */
    private void onButtonPhotoAddFromCamera() {
        try {
            AnalyticsHelper.complete(getContext(), AnalyticsHelper.ANALYTICS_FEATURE_FIELD_NOTE_DETAIL, AnalyticsHelper.ANALYTICS_PROPERTY_CAPTURE_PHOTO);
            Intent intent = new Intent(this.getContext(), FragmentContainerActivity.class);
            intent.putExtra("fragmentClassName", "com.taldavel.mobile.common.CameraCaptureFragment");
            startActivityForResult(intent, 3023);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(getActivity(), "Camera not available", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Uses a chooser over ACTION_GET_CONTENT for any image type, under request code 10. The picked
     * Uri is copied into the temp file by onActivityResultPhotoAdd.
     */
    private void onButtonPhotoAddFromGallery() {
        try {
            AnalyticsHelper.complete(getContext(), AnalyticsHelper.ANALYTICS_FEATURE_FIELD_NOTE_DETAIL, AnalyticsHelper.ANALYTICS_PROPERTY_PHOTO_FROM_LIBRARY);
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            startActivityForResult(Intent.createChooser(intent, "Choose Photo"), 10);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(getActivity(), "Gallery not available", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Removes both the row, found by its guid tag, and the Media item, so the attachment count in
     * maxAttachmentsReached drops at once.
     */
    private void onButtonPhotoRemoveClick(String photoGuid) {

        // REMOVE PHOTO ITEM VIEW FROM SCREEN

        LinearLayout photosLayout = getView().findViewById(R.id.FieldNoteDetailPhotoItemsLinearLayout);
        View photoView = photosLayout.findViewWithTag(photoGuid);
        photosLayout.removeView(photoView);

        // REMOVE PHOTO IN MODEL

        Media photo = mediaWithGuid(_photos, photoGuid);
        _photos.remove(photo);
    }

    /**
     * Hands the photo and its overlay bytes, or null when there is none, to PhotoViewFragment
     * through its static setter before starting the viewer. Rotation and drawing are enabled, and
     * the guid is sent back as "photoTag" for onActivityResultViewPhoto.
     */
    private void onButtonPhotoViewClick(String photoMediaGuid) {
        Media photo = mediaWithGuid(_photos, photoMediaGuid);
        byte[] overlayData = (photo.getMedia() != null) ? photo.getMedia().getData() : null;
        PhotoViewFragment.setImageBytes(photo.getData(), overlayData);
        Intent intent = new Intent(getActivity(), FragmentContainerActivity.class);
        intent.putExtra("fragmentClassName", "com.taldavel.mobile.common.PhotoViewFragment");
        intent.putExtra("photoTag", photo.getGuid());
        intent.putExtra("allowRotation", true);
        intent.putExtra("allowDrawing", true);
        startActivityForResult(intent, 13);
        AnalyticsHelper.tap(getContext(), AnalyticsHelper.ANALYTICS_FEATURE_FIELD_NOTE_DETAIL, AnalyticsHelper.ANALYTICS_PROPERTY_VIEW_PHOTO_BUTTON);
    }

    /**
     * Without RECORD_AUDIO permission, this only requests it. The recording dialog is then opened
     * from onRequestPermissionsResult after a grant, so the limit check here still comes first.
     */
    private void onButtonRecordingAddClick() {
        if (maxAttachmentsReached()) {
            return;
        }

        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            this.requestPermissions(new String[] {Manifest.permission.RECORD_AUDIO}, MY_PERMISSIONS_REQUEST_ACCESS_RECORD_AUDIO);
        } else {
            AudioRecordDialogFragment.createInstance().show(getFragmentManager(), null);
        }
    }

    /**
     * Plays the bytes captured when the row was built; the lambda holds the array rather than
     * looking the Media up again.
     */
    private void onButtonRecordingPlayClick(byte[] audio_bytes) {

        AnalyticsHelper.tap(getContext(), AnalyticsHelper.ANALYTICS_FEATURE_FIELD_NOTE_DETAIL, AnalyticsHelper.ANALYTICS_PROPERTY_PLAY_RECORDING_BUTTON);
        AudioPlaybackDialogFragment.createInstance(audio_bytes).show(getFragmentManager(), null);
    }

    /**
     * Removes both the row, found by its guid tag, and the recording from the model list.
     */
    private void onButtonRecordingRemoveClick(String mediaGuid) {

        LinearLayout audiosLayout = getView().findViewById(R.id.FieldNoteDetailAudioItemsLinearLayout);
        View audioView = audiosLayout.findViewWithTag(mediaGuid);
        audiosLayout.removeView(audioView);

        Media audio = mediaWithGuid(_recordings, mediaGuid);
        _recordings.remove(audio);
    }

    /**
     * Validates with messages, then saves. A new note leaves the screen open and resets every
     * field and view for the next note; editing an existing note returns RESULT_OK and closes the
     * activity.
     */
    private void onButtonSaveClick() {

        if (!isDataValid(true))
            return;

        save();

        // The intent extra, not _fieldNoteGuid, decides the mode here; both are null for a new
        // note.
        if (getActivity().getIntent().getStringExtra("fieldNoteGuid") == null) {

            // SHOW CLEARED SCREEN FOR ADDITIONAL FIELD NOTES

            Toast.makeText(getContext(), "Field note added!", Toast.LENGTH_SHORT).show();
            _comments = null;
            _assocGuid = null;
            _assocName = null;
            _kind = 0;
            // The lists are cleared before the rebuild calls below, so those calls simply empty
            // the photo and recording containers.
            _photos.clear();
            _recordings.clear();
            ((EditText) getView().findViewById(R.id.EditTextCommentsValue)).setText("");
            ((Button) getView().findViewById(R.id.ButtonEntity)).setVisibility(View.GONE);
            ((TextView) getView().findViewById(R.id.SubjectLabelView)).setVisibility(View.VISIBLE);
            ((ImageButton) getView().findViewById(R.id.ImageButtonEntity)).setImageResource(R.drawable.ic_plus);
            updatePhotosLayout(getView());
            updateRecordingsLayout(getView());
        } else {

            // EXIT SCREEN SIGNALING CHANGE TO FIELDNOTES

            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        }
    }

    /**
     * Called from the broadcast receiver with the recorded bytes. The duration is truncated to
     * whole seconds: 950 ms gives 0 and the recording is silently dropped, while 1999 ms gives 1
     * and shows "1 second".
     */
    private void onRecordingCompleted(byte[] audio_bytes) {

        String mediaGuid = Guid.newGuid();
        int duration_ms = AudioPlayerThread.getDuration(this.getContext(), audio_bytes);
        float duration_seconds = (float) duration_ms / 1000;
        int seconds = (int) duration_seconds;

        if (seconds < 1)
            return;

        // Recordings are built with media kind 1 and photos with 2; the parent is the current note
        // guid, which is null for new notes.
        Media new_media = new Media(mediaGuid, 1, audio_bytes, _fieldNoteGuid, new Date());
        _recordings.add(new_media);
        LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout linearLayout = (LinearLayout)inflater.inflate(R.layout.field_note_recording_item, null);
        linearLayout.setTag(mediaGuid);
        ImageButton buttonPlay = (ImageButton) linearLayout.findViewById(R.id.FieldNoteDetailAudioButtonPlay);
        buttonPlay.setOnClickListener(v -> {
            FieldNoteEditFragment.this.onButtonRecordingPlayClick(audio_bytes);
        });
        ImageButton buttonRemove = (ImageButton) linearLayout.findViewById(R.id.FieldNoteDetailAudioButtonRemove);
        buttonRemove.setOnClickListener(v -> {
            FieldNoteEditFragment.this.onButtonRecordingRemoveClick(mediaGuid);
        });
        ((LinearLayout) getView().findViewById(R.id.FieldNoteDetailAudioItemsLinearLayout)).addView(linearLayout);
        TextView textView = (TextView) linearLayout.findViewById(R.id.TextViewDuration);
        if (seconds == 1)
            textView.setText("1 second");
        else
            textView.setText(seconds + " seconds");

        AnalyticsHelper.complete(getContext(), AnalyticsHelper.ANALYTICS_FEATURE_FIELD_NOTE_DETAIL, AnalyticsHelper.ANALYTICS_PROPERTY_CAPTURE_RECORDING);
    }

    /**
     * Discards every existing photo row and builds one per item in _photos, in list order,
     * compositing any overlay. Used from onCreateView and after a save-and-clear.
     */
    private void updatePhotosLayout(View view) {

        LinearLayout photosLayout = (LinearLayout) view.findViewById(R.id.FieldNoteDetailPhotoItemsLinearLayout);
        photosLayout.removeAllViews();

        for (Iterator<Media> iterator = _photos.iterator(); iterator.hasNext();) {
            Media photo = iterator.next();
            String photoGuid = photo.getGuid();
            LinearLayout linearLayout = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.common_photo_item, null);
            linearLayout.setTag(photoGuid);
            Bitmap mediaBitmap;
            if (photo.getMedia() != null) {
                mediaBitmap = ImageUtil.compositeBitmaps(photo.getData(), photo.getMedia().getData());
            } else {
                mediaBitmap = BitmapFactory.decodeByteArray(photo.getData(), 0, photo.getData().length);
            }
            Bitmap thumbBitmap = createPhotoThumbnail(mediaBitmap);
            ImageView imageView = (ImageView) linearLayout.findViewById(R.id.FieldNoteDetailPhotoImageView);
            imageView.setImageBitmap(thumbBitmap);
            imageView.setOnClickListener(v -> {
                onButtonPhotoViewClick(photoGuid);
            });
            ImageButton buttonRemove = (ImageButton) linearLayout.findViewById(R.id.FieldNoteDetailPhotoButtonRemove);
            buttonRemove.setOnClickListener(v -> {
                FieldNoteEditFragment.this.onButtonPhotoRemoveClick(photoGuid);
            });
            photosLayout.addView(linearLayout);
        }
    }

    /**
     * Rebuilds the recording rows from _recordings. Each duration is measured again from the
     * stored bytes and truncated to whole seconds, with the same "1 second" wording as
     * onRecordingCompleted; stored items are not filtered by length here.
     */
    private void updateRecordingsLayout(View view) {

        LinearLayout audiosLayout = (LinearLayout) view.findViewById(R.id.FieldNoteDetailAudioItemsLinearLayout);
        audiosLayout.removeAllViews();

        for (Iterator<Media> iterator = _recordings.iterator(); iterator.hasNext();) {
            Media audio = iterator.next();
            String mediaGuid = audio.getGuid();
            byte[] audio_bytes = audio.getData();
            LinearLayout linearLayout = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.field_note_recording_item, null);
            linearLayout.setTag(mediaGuid);
            int duration_ms = AudioPlayerThread.getDuration(this.getContext(), audio_bytes);
            float duration_seconds = (float) duration_ms / 1000;
            int seconds = (int) duration_seconds;
            TextView textView = (TextView) linearLayout.findViewById(R.id.TextViewDuration);
            if (seconds == 1)
                textView.setText("1 second");
            else
                textView.setText(String.format(Locale.US, "%d seconds", seconds));

            ImageButton buttonPlay = (ImageButton) linearLayout.findViewById(R.id.FieldNoteDetailAudioButtonPlay);
            buttonPlay.setOnClickListener(v -> {
                FieldNoteEditFragment.this.onButtonRecordingPlayClick(audio_bytes);
            });
            ImageButton buttonRemove = (ImageButton) linearLayout.findViewById(R.id.FieldNoteDetailAudioButtonRemove);
            buttonRemove.setOnClickListener(v -> {
                FieldNoteEditFragment.this.onButtonRecordingRemoveClick(mediaGuid);
            });
            audiosLayout.addView(linearLayout);
        }
    }

    /**
     * Checks the comments text in the EditText, with empty text counted as missing, and the chosen
     * association. When both are missing, one combined message is shown. The first failing rule
     * decides the result, and dialogs appear only when displayMessages is true.
     */
    public boolean isDataValid(boolean displayMessages) {

        String comments = ((EditText) getView().findViewById(R.id.EditTextCommentsValue)).getText().toString();
        comments = Misc.nullIfEmpty(comments);

        if (_assocGuid == null && comments == null) {
            if (displayMessages) {
                SimpleDialogFragment.newInstance("Choose what the field note is for and enter some comments").show(getFragmentManager(), null);
            }
            return false;
        }

        if (_assocGuid == null) {
            if (displayMessages) {
                SimpleDialogFragment.newInstance("Choose what the field note is for").show(getFragmentManager(), null);
            }
            return false;
        }

        if (comments == null) {
            if (displayMessages) {
                SimpleDialogFragment.newInstance("Enter some comments").show(getFragmentManager(), null);
            }
            return false;
        }

        return true;
    }

    /**
     * Routes by request code: 10 and 3023 to photo add, 13 to the photo viewer and 19 to the
     * storyboard result. Any other code is left to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        if (requestCode == 10 || requestCode == 3023) {
            onActivityResultPhotoAdd(resultCode, intent);
        } else if (requestCode == 13) {
            onActivityResultViewPhoto(resultCode, intent);
        } else if (requestCode == 19) {
            onActivityResultStoryboard(resultCode, intent);
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * A completely empty screen just closes. A complete note is saved without any prompt and the
     * screen closes. A partly filled note asks whether to save, and a positive answer goes through
     * onButtonSaveClick with its messages.
     */
    public void onBackButton() {

        boolean comments    = Misc.nullIfEmpty(_comments) != null;
        boolean association = _assocGuid != null;
        boolean photos      = _photos.size() > 0;
        boolean audios      = _recordings.size() > 0;

        if (!comments && !association && !photos && !audios) {
            getActivity().finish();
            return;
        }

        if (isDataValid(false)) {
            save();
            getActivity().finish();
            return;
        }

        SimpleDialogFragment.newInstance(this, "Do you want to save your changes?", "Save", "Cancel").show(getFragmentManager(), "saveChanges");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained instance state keeps the field values and lists across configuration changes,
        // so onCreate does not reload them and onCreateView rebuilds the views from what is held.
        setRetainInstance(true);

        _photos = new ArrayList<>();
        _recordings = new ArrayList<>();

        // With a guid, the note is loaded and its lists are taken from it, with null lists
        // replaced by empty ones so the rest of the class never checks for null. Without one, the
        // fields start blank.
        _fieldNoteGuid = getActivity().getIntent().getStringExtra("fieldNoteGuid");
        if (_fieldNoteGuid != null) {
            DataContext dataContext = new DataContext(getContext());
            dataContext.open();
            FieldNote fieldNote = (FieldNote) dataContext.fetchEntityWithGuid("FieldNote", _fieldNoteGuid);
            _comments = fieldNote.getComments();
            _kind = fieldNote.getKind();
            _assocGuid = fieldNote.getAssocGuid();
            // The display name is looked up from the stored guid and kind, since the note stores
            // only the guid.
            _assocName = FieldNoteViewFragment.getAssocTitle(_assocGuid, _kind, this.getContext());
            _photos = fieldNote.getPhotos();
            if (_photos == null)
                _photos = new ArrayList<>();
            _recordings = fieldNote.getRecordings();
            if (_recordings == null)
                _recordings = new ArrayList<>();
            dataContext.close();
        } else {
            _comments = null;
            _kind = 0;
            _assocGuid = null;
            _assocName = "";
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        getActivity().setTitle("Field Note");

        View view = inflater.inflate(R.layout.fieldnote_detail_edit, container, false);

        if (!Misc.hasFeatureMicrophone(this.getContext())) {
            ((LinearLayout) view.findViewById(R.id.FieldNoteDetailAudioLinearLayout)).setVisibility(View.GONE);
        }

        // Only the exact values "location", "employee" and "costcode" (ignoring case) relabel the
        // subject; any other non-empty value keeps the layout's label text.
        String restrictedFieldNoteTypes = Misc.nullIfEmpty(AppSettings.getRestrictedFieldNoteTypes(getContext()));
        if (restrictedFieldNoteTypes != null) {
            TextView subjectLabelView = (TextView) view.findViewById(R.id.SubjectLabelView);
            if (restrictedFieldNoteTypes.equalsIgnoreCase("location"))
                subjectLabelView.setText("Location:");
            if (restrictedFieldNoteTypes.equalsIgnoreCase("employee"))
                subjectLabelView.setText("Employee:");
            if (restrictedFieldNoteTypes.equalsIgnoreCase("costcode"))
                subjectLabelView.setText("Cost Code:");
        }

        // Re-Initialize User Interface Elements

        EditText comments = (EditText) view.findViewById(R.id.EditTextCommentsValue);
        // The text is filled in before the watcher is attached.
        comments.setText(_comments);
        comments.addTextChangedListener(new DefaultTextWatcher() {
            @Override public void afterTextChanged(Editable s) {
                _comments = s.toString();
            }
        });

        Button buttonEntity = (Button) view.findViewById(R.id.ButtonEntity);
        buttonEntity.setText(_assocName);

        updatePhotosLayout(view);
        updateRecordingsLayout(view);

        // Cancel is hidden for new notes, leaving Save and the back path through onBackButton.
        if (_fieldNoteGuid == null) {
            Button buttonCancel = (Button) view.findViewById(R.id.ButtonCancel);
            buttonCancel.setVisibility(View.GONE);
        }
        Button button = (Button) view.findViewById(R.id.ButtonEntity);
        button.setOnClickListener(v -> FieldNoteEditFragment.this.onButtonEntityClick());
        // Same reveal logic as after a storyboard result: an existing association shows its name
        // and a pencil icon instead of the label.
        if (button.getText().length() > 0) {
            button.setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.SubjectLabelView)).setVisibility(View.GONE);
            ((ImageButton) view.findViewById(R.id.ImageButtonEntity)).setImageResource(R.drawable.ic_pencil);
        }
        button = (Button) view.findViewById(R.id.ButtonSave);
        button.setOnClickListener(v -> FieldNoteEditFragment.this.onButtonSaveClick());
        button = (Button) view.findViewById(R.id.ButtonCancel);
        button.setOnClickListener(v -> {
            getActivity().finish();
        });
        ImageButton imageButton = (ImageButton) view.findViewById(R.id.FieldNoteDetailPhotoButtonAdd);
        imageButton.setOnClickListener(v -> FieldNoteEditFragment.this.onButtonPhotoAddClick());
        imageButton = (ImageButton) view.findViewById(R.id.FieldNoteDetailAudioButtonAdd);
        imageButton.setOnClickListener(v -> FieldNoteEditFragment.this.onButtonRecordingAddClick());
        imageButton = (ImageButton) view.findViewById(R.id.ImageButtonEntity);
        imageButton.setOnClickListener(v -> FieldNoteEditFragment.this.onButtonEntityClick());

        return view;
    }

    /**
     * Pairs with the registration in onResume; each receiver is registered and unregistered
     * exactly once per resume/pause cycle.
     */
    @Override
    public void onPause() {
        super.onPause();

        // UnRegister Receivers

        getActivity().unregisterReceiver(_receiver);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Every entry in grantResults must be granted; an empty array, such as after a cancelled
        // request, does nothing.
        if (requestCode == MY_PERMISSIONS_REQUEST_ACCESS_CAMERA) {
            if (grantResults.length > 0) {
                boolean allPermissionsGranted = true;
                for (int grantResult : grantResults)
                    allPermissionsGranted = allPermissionsGranted && (grantResult == PackageManager.PERMISSION_GRANTED);
                if (allPermissionsGranted) {
                    try {
                        Intent intent = new Intent(this.getContext(), FragmentContainerActivity.class);
                        intent.putExtra("fragmentClassName", "com.taldavel.mobile.common.CameraCaptureFragment");
                        startActivityForResult(intent, 3023);
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(getActivity(), "Camera not available", Toast.LENGTH_LONG).show();
                    }
                }
            }
        } else if (requestCode == MY_PERMISSIONS_REQUEST_ACCESS_RECORD_AUDIO) {
            if (grantResults.length > 0) {
                boolean allPermissionsGranted = true;
                for (int grantResult : grantResults)
                    allPermissionsGranted = allPermissionsGranted && (grantResult == PackageManager.PERMISSION_GRANTED);
                if (allPermissionsGranted) {
                    // After a grant, the recording dialog is shown 500 ms later through a Handler
                    // rather than directly inside this callback.
                    new Handler().postDelayed(() -> {
                        AudioRecordDialogFragment.createInstance().show(getFragmentManager(), null);
                    }, 500);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Register Receivers

        IntentFilter filter = new IntentFilter("com.taldavel.mobile.recordingcompleted");
        _receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                byte[] audio_bytes = intent.getByteArrayExtra("audio");
                FieldNoteEditFragment.this.onRecordingCompleted(audio_bytes);
            }
        };

        ContextCompat.registerReceiver(getActivity(), _receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Inserts a new note or updates the stored one, chosen by the intent extra, then broadcasts a
     * field-note-changed action. The DataContext is opened first and closed only after all writes
     * and the broadcast.
     */
    public void save() {

        // Setup DataContext

        DataContext dataContext = new DataContext(getContext());
        dataContext.open();

        // Add Or Update Field Note

        if (getActivity().getIntent().getStringExtra("fieldNoteGuid") == null) {
            // New notes record the last accurate location and the current employee setting at save
            // time.
            Location location = LocationHelper.getLastKnownAccurateLocation(getContext());
            String employeeGuid = AppSettings.getEmployeeGuid(getContext());
            FieldNote.insertNew(dataContext, employeeGuid, _assocGuid, _kind, _comments, location, _photos, _recordings);
            // Kind 2 is the value set for a jobsite choice. For it, a feed event is also recorded
            // with the comments and the first photo's bytes, or null when there are none, and a
            // send operation is queued.
            if (_kind == 2) {
                byte[] photoData = null;
                if (_photos.size() > 0)
                    photoData = _photos.get(0).getData();
                SiteHubFeedEvent.addFieldNote(this.getContext(), _assocGuid, new Date(), location, employeeGuid, _comments, photoData);
                NetworkScheduler.getInstance().addOperation(new SendSiteHubEventsOperation(this.getContext()));
            }
            AnalyticsHelper.create(getContext(), AnalyticsHelper.ANALYTICS_FEATURE_FIELD_NOTE_DETAIL, AnalyticsHelper.ANALYTICS_PROPERTY_SCREEN);
        } else {
            // The note is fetched again inside this DataContext, and every editable field is
            // overwritten from the fragment's state, including the full photo and recording lists
            // and a modified date of now.
            String fieldNoteGuid = getActivity().getIntent().getStringExtra("fieldNoteGuid");
            FieldNote fieldNote = (FieldNote) dataContext.fetchEntityWithGuid("FieldNote", fieldNoteGuid);
            fieldNote.setAssocGuid(_assocGuid);
            fieldNote.setComments(_comments);
            fieldNote.setKind(_kind);
            fieldNote.setModifiedDate(Calendar.getInstance().getTime());
            fieldNote.setPhotos(_photos);
            fieldNote.setRecordings(_recordings);
            fieldNote.save(dataContext);
            AnalyticsHelper.update(getContext(), AnalyticsHelper.ANALYTICS_FEATURE_FIELD_NOTE_DETAIL, AnalyticsHelper.ANALYTICS_PROPERTY_SCREEN);
        }
        Intent intent = new Intent();
        intent.setAction("com.taldavel.mobile.fieldnotechanged");
        getActivity().sendBroadcast(intent);

        // Release Managed Resources

        dataContext.close();
    }
}
