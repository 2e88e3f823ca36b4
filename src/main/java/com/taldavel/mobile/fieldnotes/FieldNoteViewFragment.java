/*
 * Shows one field note, identified by a guid taken from the launching intent. The screen lists the
 * note's associated entity, its comments, and its photos and audio recordings, and offers Edit and
 * Delete menu items unless the note is not writable. updateControls reloads the note on every
 * onStart, so edits made in the edit screen appear on return. It also sets _isReadOnly, which
 * onPrepareOptionsMenu reads. Delete runs through a confirmation dialog; its positive callback,
 * matched by tag, removes the note and finishes the activity with RESULT_OK. getAssocTitle is a
 * static helper that turns an associated guid and kind into a display title.
 */
package com.taldavel.mobile.fieldnotes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.taldavel.mobile.common.AudioPlaybackDialogFragment;
import com.taldavel.mobile.common.AudioPlayerThread;
import com.taldavel.mobile.common.FragmentContainerActivity;
import com.taldavel.mobile.common.PhotoViewFragment;
import com.taldavel.mobile.common.SimpleDialogFragment;
import com.taldavel.mobile.datamodel.CostCode;
import com.taldavel.mobile.datamodel.DataContext;
import com.taldavel.mobile.datamodel.DataTypeItem;
import com.taldavel.mobile.datamodel.DataTypeValue;
import com.taldavel.mobile.datamodel.Employee;
import com.taldavel.mobile.datamodel.Equipment;
import com.taldavel.mobile.datamodel.FieldNote;
import com.taldavel.mobile.datamodel.Jobsite;
import com.taldavel.mobile.datamodel.Media;
import com.taldavel.mobile.persistentstate.AppSettings;
import com.taldavel.mobile.util.AnalyticsHelper;
import com.taldavel.mobile.util.ImageUtil;
import com.taldavel.mobile.util.Misc;
import com.taldavel.mobilelib.R;

import java.util.ArrayList;
import java.util.Dictionary;

public class FieldNoteViewFragment extends Fragment implements SimpleDialogFragment.SimplePositiveNegativeDialogFragmentListener {
	/**
	 * Read from the activity intent in onCreate and kept across configuration changes because the
	 * instance is retained.
	 */
	private String _fieldNoteGuid;
	/**
	 * Stays false until updateControls has loaded the note.
	 */
	private boolean _isReadOnly;

	private void onButtonDeleteClick() {
		// The "confirmDelete" tag must match the check in onSimpleDialogPositiveButtonTap, or
		// confirming will do nothing.
		SimpleDialogFragment dialog = SimpleDialogFragment.newInstance(this, "Are you sure you want to delete this field note?", "Delete", "Cancel");
		dialog.show(getFragmentManager(), "confirmDelete");
	}

	private void onButtonEditClick() {
		Intent i = new Intent(getActivity(), FragmentContainerActivity.class);
		i.putExtra("fragmentClassName", "com.taldavel.mobile.fieldnotes.FieldNoteEditFragment");
		i.putExtra("fieldNoteGuid", _fieldNoteGuid);
		// When the edit screen closes, onStart runs again and updateControls reloads the note,
		// which shows the edits.
		startActivityForResult(i, 7);
	}
	
	private void onButtonPhotoViewClick(Media media) {
		byte[] compositeImageBytes = media.getData();
		// The original bytes come from the nested media and are null when there is none. Both sets
		// of bytes are handed over through a static setter rather than intent extras.
		byte[] originalImageBytes = (media.getMedia() != null) ? media.getMedia().getData() : null;
		PhotoViewFragment.setImageBytes(compositeImageBytes, originalImageBytes);
		Intent i = new Intent(getActivity(), FragmentContainerActivity.class);
		i.putExtra("fragmentClassName", "com.taldavel.mobile.common.PhotoViewFragment");
		startActivityForResult(i, 13);
	}
	
	private void onButtonRecordingPlayClick(byte[] data) {
		AudioPlaybackDialogFragment dialog = AudioPlaybackDialogFragment.createInstance(data);
		dialog.show(getFragmentManager(), null);
	}

	private void updateControls() {
		// A short-lived DataContext is opened just for this fetch and closed right after.
		DataContext dc = new DataContext(getContext());
		dc.open();

		FieldNote fieldnote = (FieldNote)dc.fetchEntityWithGuid("FieldNote", _fieldNoteGuid);
		dc.close();
		
		_isReadOnly = fieldnote.isNotWritable();
		
		TextView entityValueText = (TextView)getView().findViewById(R.id.TextViewEntityValue);
		entityValueText.setText(getAssocTitle(fieldnote.getAssocGuid(), fieldnote.getKind(), getContext()));
		
		TextView commentsValueText = (TextView)getView().findViewById(R.id.TextViewCommentsValue);
		commentsValueText.setText(fieldnote.getComments());
		
		// Photos

		ArrayList<Media> photoArray = fieldnote.getPhotos();
        ViewGroup layoutPhotoItems = (LinearLayout)getView().findViewById(R.id.FieldNoteDetailPhotoItemsLinearLayout);
		// Clearing first keeps repeated onStart calls from stacking duplicate photo rows; the
		// recordings list is cleared the same way.
		layoutPhotoItems.removeAllViews();
		
		// With no photos the whole photo section is hidden; otherwise it is made visible again,
		// since an earlier call may have hidden it.
		if (photoArray == null || photoArray.size() == 0) {
			LinearLayout layoutPhoto = (LinearLayout)getView().findViewById(R.id.FieldNoteDetailPhotoLinearLayout);			
			layoutPhoto.setVisibility(View.GONE);
		} else {
			getView().findViewById(R.id.FieldNoteDetailPhotoLinearLayout).setVisibility(View.VISIBLE);
			for(final Media media : photoArray) {
				LinearLayout layoutPhotoItem = (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.common_photo_item, null);
				
				ImageButton removeButton = (ImageButton)layoutPhotoItem.findViewById(R.id.FieldNoteDetailPhotoButtonRemove);
				// The remove button is only for editing screens, so it is hidden here.
				removeButton.setVisibility(View.GONE);
				
				layoutPhotoItems.addView(layoutPhotoItem);
				
				Bitmap photoBitmap = null;
				// When nested media exists, its bytes are combined with this media's bytes into
				// one bitmap; otherwise the stored bytes are decoded directly.
				if (media.getMedia() != null) {
					photoBitmap = ImageUtil.compositeBitmaps(media.getData(), media.getMedia().getData());
				} else {
					photoBitmap = BitmapFactory.decodeByteArray(media.getData(), 0, media.getData().length);					
				}
				
				ImageView imageView = (ImageView)layoutPhotoItem.findViewById(R.id.FieldNoteDetailPhotoImageView);
				imageView.setImageBitmap(photoBitmap);
				
				imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onButtonPhotoViewClick(media);	// Pass composite bytes AND original bytes to the photoview fragment
					}
				});
			}
		}


		
		// Recordings
		
		ArrayList<Media> recordingArray = fieldnote.getRecordings();
		LinearLayout layoutAudioItems = (LinearLayout)getView().findViewById(R.id.FieldNoteDetailAudioItemsLinearLayout);
		layoutAudioItems.removeAllViews();
		
		if (recordingArray == null || recordingArray.size() == 0) {
			LinearLayout layoutAudio = (LinearLayout)getView().findViewById(R.id.FieldNoteDetailAudioLinearLayout);			
			layoutAudio.setVisibility(View.GONE);
		} else {
			getView().findViewById(R.id.FieldNoteDetailAudioLinearLayout).setVisibility(View.VISIBLE);
			for(final Media media : recordingArray) {
				// Declared final so the click listener below can capture the bytes.
				final byte[] audioBytes = media.getData();

				LinearLayout layoutAudioItem = (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.field_note_recording_item, null);
				
				// Milliseconds become whole seconds, truncated: 2750 ms gives 2, and 900 ms gives
				// 0, which shows as "0 seconds".
				int duration = (int)((float)AudioPlayerThread.getDuration(getContext(), audioBytes) / 1000.0);
				TextView textView = (TextView)layoutAudioItem.findViewById(R.id.TextViewDuration);
				
				// Only exactly one second uses the singular.
				if (duration == 1) textView.setText("1 second");
				else textView.setText(duration + " seconds");
				
				ImageButton playButton = (ImageButton)layoutAudioItem.findViewById(R.id.FieldNoteDetailAudioButtonPlay);
				playButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onButtonRecordingPlayClick(audioBytes);
					}
				});
				
				ImageButton removeButton = (ImageButton)layoutAudioItem.findViewById(R.id.FieldNoteDetailAudioButtonRemove);
				removeButton.setVisibility(View.GONE);
				
				layoutAudioItems.addView(layoutAudioItem);
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Retaining the instance keeps _fieldNoteGuid through rotation. The options menu flag lets
		// onPrepareOptionsMenu build the Edit and Delete items.
		setRetainInstance(true);
		setHasOptionsMenu(true);

		// The history list puts this extra on the intent when a row is tapped.
		_fieldNoteGuid = getActivity().getIntent().getStringExtra("fieldNoteGuid");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		getActivity().setTitle("Field Note");
		View rootView = inflater.inflate(R.layout.fieldnote_detail_view, container, false);
		
		String restrictedType = AppSettings.getRestrictedFieldNoteTypes(getContext());
		// An empty setting leaves the layout's label as is. Values other than the three listed,
		// compared without case, are also ignored.
		if (Misc.nullIfEmpty(restrictedType) != null) {
			TextView labelText = (TextView)rootView.findViewById(R.id.TextViewEntityLabel);
			if (restrictedType.equalsIgnoreCase("location")) labelText.setText("location");
			if (restrictedType.equalsIgnoreCase("employee")) labelText.setText("employee");
			if (restrictedType.equalsIgnoreCase("costcode")) labelText.setText("cost code");
		}
		
		return rootView;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// 6 = edit, 7 = delete
		switch(item.getItemId()) {
			case	6:
				onButtonEditClick();
				return true;
			case	7:
				onButtonDeleteClick();
				return true;
		}
		return false;
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt from scratch on each prepare, so items are never duplicated and
		// vanish once the note is read-only.
		menu.clear();
		
		if (!_isReadOnly) {
			MenuItem item;
			// Item ids 6 and 7 must match the cases in onOptionsItemSelected.
			item = menu.add(0, 6, 0, "Edit");
			item.setIcon(android.R.drawable.ic_menu_edit);
			item = menu.add(0, 7, 0, "Delete");
			item.setIcon(android.R.drawable.ic_menu_delete);
		}
	}
	
	@Override
	public void onSimpleDialogNegativeButtonTap(String tag) {
		
	}

	@Override
	public void onSimpleDialogPositiveButtonTap(String tag) {
		// Only the delete confirmation is acted on; other tags are ignored.
		if (tag.equals("confirmDelete")) {
			performDelete();
		}
	}

	@Override
	public void onStart() {
		super.onStart();

        AnalyticsHelper.show(getContext(), AnalyticsHelper.ANALYTICS_FEATURE_FIELD_NOTE_DETAIL);
		
		// Runs on every start, which also covers returning from the edit or photo screens.
		updateControls();
	}	

	public void performDelete() {
		DataContext dc = new DataContext(getContext());
		dc.open();
		FieldNote.remove(dc, _fieldNoteGuid);
		
		dc.close();
		
		// The result is set before finish so the caller receives RESULT_OK for the deletion.
		getActivity().setResult(Activity.RESULT_OK);
		getActivity().finish();

        AnalyticsHelper.delete(getContext(), AnalyticsHelper.ANALYTICS_FEATURE_FIELD_NOTE_DETAIL, AnalyticsHelper.ANALYTICS_PROPERTY_SCREEN);
	}

	public static String getAssocTitle(String assocGuid, int assocKind, Context context) {
		// "n/a" is returned when the guid is null, the kind is outside 1 to 6, or no matching
		// record is found.
		String title = "n/a";

		DataContext dc = new DataContext(context);
		dc.open();
		
		if (assocGuid != null) {

			if (assocKind == 1) {
				Employee employee = Employee.fetchWithGuid(dc, assocGuid);
				if (employee != null) title = employee.getDescription(AppSettings.getEntityViewSettings(context, 1));
			} else if (assocKind == 2) {
				Jobsite jobsite = Jobsite.fetchWithGuid(dc, assocGuid);
				if (jobsite != null) title = jobsite.getDescription(AppSettings.getEntityViewSettings(context, 2));
			} else if (assocKind == 3) {
				CostCode costcode = CostCode.fetchWithGuid(dc, assocGuid);
				if (costcode != null) title = costcode.getDescription(AppSettings.getEntityViewSettings(context, 3));
            } else if (assocKind == 4) {
                Equipment equipment = Equipment.fetchWithGuid(dc, assocGuid);
                if (equipment != null) title = equipment.getDescription(AppSettings.getEntityViewSettings(context, 4));
			} else if (assocKind == 5) {
                // Kind 5 items store their values in a dictionary keyed by field guid. The two
                // fixed fields are combined by DataTypeItem.getDescription, and only when at least
                // one value exists.
                Dictionary<String, String> itemValues = DataTypeValue.valuesForItemGuid(dc, assocGuid);
                if (itemValues != null && itemValues.size() > 0) {
                    String value1 = itemValues.get("4393254D-A009-4CA6-9A52-A9B1112866B6");
                    String value2 = itemValues.get("4627377C-869B-4645-901F-DA0C2D4977EE");
                    title = DataTypeItem.getDescription(AppSettings.getEntityViewSettings(context, 5), value1, value2);
                }
            } else if (assocKind == 6) {
                // Kind 6 uses the single value stored for one fixed field as the title, in place
                // of "n/a".
                title = DataTypeValue.valueWithItemAndFieldGuid(dc, assocGuid, "8B0D2A3E-8369-4783-A69A-67FDD07468FA");
            }
		}
		
		// The context is closed on every path before returning, since it is opened before the guid
		// check.
		dc.close();
		
		return title;
	}	
	
}
