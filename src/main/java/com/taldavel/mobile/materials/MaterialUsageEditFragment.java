/*
 * Lets the user record a new material usage entry or edit an existing one, depending on whether
 * the host activity's intent carries a "usageItemGuid" extra. onCreate loads stored values into
 * the m-fields, and onCreateView binds them to the form. Text watchers and storyboard page results
 * keep those fields current as the user types or picks a jobsite or material. Saving runs
 * isDataValid and then save, which writes the fields into the data store. A
 * "com.taldavel.mobile.materialusagechanged" broadcast then tells listeners such as the history
 * list to reload. The most recent jobsite and material picks are kept in AppSettings and reused as
 * defaults after a new entry is saved.
 */
package com.taldavel.mobile.materials;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.taldavel.mobile.common.SimpleDialogFragment;
import com.taldavel.mobile.datamodel.BasicEntity;
import com.taldavel.mobile.datamodel.DataContext;
import com.taldavel.mobile.datamodel.DataTypeItem;
import com.taldavel.mobile.datamodel.DataTypeValue;
import com.taldavel.mobile.fieldnotes.FieldNoteViewFragment;
import com.taldavel.mobile.mobileforms.StoryboardContext;
import com.taldavel.mobile.persistentstate.AppSettings;
import com.taldavel.mobile.util.AnalyticsHelper;
import com.taldavel.mobile.util.Constants;
import com.taldavel.mobile.util.DecimalDigitsInputFilter;
import com.taldavel.mobile.util.DefaultTextWatcher;
import com.taldavel.mobile.util.LocationHelper;
import com.taldavel.mobile.util.Misc;
import com.taldavel.mobilelib.R;

import java.util.Date;
import java.util.Dictionary;

public class MaterialUsageEditFragment extends Fragment
		implements SimpleDialogFragment.SimplePositiveNegativeDialogFragmentListener {

	/**
	 * Non-null only when editing an existing item; it selects the edit branch in save and keeps
	 * the Cancel button visible.
	 */
	private String mUsageGuid;

	/**
	 * The watcher stores an empty field as null, so isDataValid's null check also covers a cleared
	 * quantity.
	 */
	private String mQuantity;

	private String mComments;

	/**
	 * Null means no location has been chosen yet, which makes isDataValid fail.
	 */
	private String mJobsiteGuid;

	private String mMaterialGuid;
	/**
	 * Looked up from the material guid and only displayed; save does not write it.
	 */
	private String mMaterialUom;

	/**
	 * The framework recreates fragments through a public no-argument constructor, so all input
	 * arrives through the host activity's intent instead.
	 */
	public MaterialUsageEditFragment() {
	}

	/**
	 * Only request code 19 is handled here; every other code is passed to the base class.
	 */
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		switch (requestCode) {
			// storyboard page result
			case 19:
				onActivityResultStoryboard(resultCode, data);
				break;

			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
		}
	}

	/**
	 * A page result may carry a jobsite pair, a material pair, or both. Each pair is applied only
	 * when both its guid and its display name are present, so a half-filled result leaves the
	 * previous choice in place. Each accepted pick is also stored as the most recent one, which
	 * changes what onBackButton counts as a change and what restoreDefaults restores.
	 */
	private void onActivityResultStoryboard(int resultCode, Intent data) {
		// A cancelled page leaves the current choices untouched.
		if (resultCode == Activity.RESULT_OK) {
			Bundle ctx = data.getExtras().getBundle("storyboardContext");
			if (ctx.getString("jobsiteGuid") != null && ctx.getString("jobsiteName") != null) {
				mJobsiteGuid = ctx.getString("jobsiteGuid");
				AppSettings.setMaterialUsageMostRecentJobsiteGuid(getContext(), mJobsiteGuid);
				((Button) getView().findViewById(R.id.ButtonJobsite)).setText(ctx.getString("jobsiteName"));
			}
			if (ctx.getString("materialGuid") != null && ctx.getString("materialName") != null) {
				mMaterialGuid = ctx.getString("materialGuid");
				AppSettings.setMaterialUsageMostRecentMaterialGuid(getContext(), mMaterialGuid);
				((Button) getView().findViewById(R.id.ButtonMaterial)).setText(ctx.getString("materialName"));

				// The unit of measure lives in the data store, so a context is opened just for
				// this lookup and closed right after.
				DataContext dataContext = new DataContext(getContext());
				dataContext.open();
				mMaterialUom = DataTypeItem.getUnitOfMeasurementForMaterial(mMaterialGuid, dataContext);
				dataContext.close();
				((TextView) getView().findViewById(R.id.TextViewUom)).setText(mMaterialUom);
			}
		}
	}

	/**
	 * Builds a storyboard holding only the jobsite picker page; the chosen values come back
	 * through onActivityResult.
	 */
	private void onButtonJobsiteClick() {
		final Bundle storyboardContext = new Bundle();

		StoryboardContext.addPage(storyboardContext, Constants.GUID_STORYBOARD_PAGE_JOBSITE);

		StoryboardContext.showNextPageOrClose(storyboardContext, getContext(), this, null, "next");
	}

	private void onButtonMaterialClick() {
		final Bundle storyboardContext = new Bundle();

		StoryboardContext.addPage(storyboardContext, Constants.GUID_STORYBOARD_PAGE_MATERIAL);

		StoryboardContext.showNextPageOrClose(storyboardContext, getContext(), this, null, "next");
	}

	private void onButtonSaveClick() {
		// Validation runs with showErrors set, so a failed check shows a dialog and nothing is
		// saved.
		if (isDataValid(true)) {
			save();

			// When editing, the activity returns RESULT_OK and closes. When adding, the form stays
			// open for the next entry: quantity and comments are cleared, their watchers reset the
			// fields to null, and jobsite and material go back to the last picks.
			String usageGuid = getActivity().getIntent().getStringExtra("usageItemGuid");
			if (usageGuid != null) {
				getActivity().setResult(Activity.RESULT_OK);
				getActivity().finish();
			} else {
				Toast.makeText(getActivity(), "Material usage recorded!", Toast.LENGTH_SHORT).show();
				((EditText) getView().findViewById(R.id.EditTextQuantityValue)).setText("");
				((EditText) getView().findViewById(R.id.EditTextCommentsValue)).setText("");
				restoreDefaults();
			}

			// Sent in both branches, after the data has been written.
			Intent intent = new Intent();
			intent.setAction("com.taldavel.mobile.materialusagechanged");
			getActivity().sendBroadcast(intent);
		}
	}

	private void restoreDefaults() {
		String mostRecentJobsiteGuid = AppSettings.getMaterialUsageMostRecentJobsiteGuid(getContext());
		// If no recent pick is stored, only the button label goes back to the prompt; mJobsiteGuid
		// keeps its current value.
		if (mostRecentJobsiteGuid != null) {
			mJobsiteGuid = mostRecentJobsiteGuid;
			((Button) getView().findViewById(R.id.ButtonJobsite)).setText(FieldNoteViewFragment.getAssocTitle(
					mostRecentJobsiteGuid, 2, getContext()));
		} else {
			((Button) getView().findViewById(R.id.ButtonJobsite)).setText("Choose a location..");
		}

		String mostMostRecentGuid = AppSettings.getMaterialUsageMostRecentMaterialGuid(getContext());
		if (mostMostRecentGuid != null) {
			mMaterialGuid = mostMostRecentGuid;
			((Button) getView().findViewById(R.id.ButtonMaterial)).setText(FieldNoteViewFragment.getAssocTitle(
					mostMostRecentGuid, 5, getContext()));
		} else {
			((Button) getView().findViewById(R.id.ButtonMaterial)).setText("Choose a material..");
		}
	}
	
	/**
	 * Closes without asking when both text fields are empty and the jobsite and material are null
	 * or still equal the stored recent picks. A complete, valid form is saved silently before
	 * closing, and only an incomplete one brings up a dialog. For example, opening an entry whose
	 * jobsite differs from the last pick counts as a change, so pressing back saves it again if it
	 * is valid.
	 */
	public void onBackButton() {
		boolean hasQuantity = Misc.nullIfEmpty(
				((EditText) getView().findViewById(R.id.EditTextQuantityValue)).getText().toString()) != null;
		boolean hasComments = Misc.nullIfEmpty(
				((EditText) getView().findViewById(R.id.EditTextCommentsValue)).getText().toString()) != null;
		boolean jobsiteChanged = mJobsiteGuid != null
				&& !mJobsiteGuid.equals(AppSettings.getMaterialUsageMostRecentJobsiteGuid(getContext()));
		boolean materialChanged = mMaterialGuid != null
				&& !mMaterialGuid.equals(AppSettings.getMaterialUsageMostRecentMaterialGuid(getContext()));

		if (!hasQuantity && !hasComments && !jobsiteChanged && !materialChanged) {
			getActivity().finish();
			return;
		}
		
		if (isDataValid(false)) {
			save();
			getActivity().finish();
			return;
		}

		// onSimpleDialogPositiveButtonTap acts only on the name "saveChanges" and runs the normal
		// save path; Cancel keeps the user on the form.
		SimpleDialogFragment dialog = SimpleDialogFragment.newInstance(this, "Do you want to save your changes?",
				"Save", "Cancel");
		dialog.show(getFragmentManager(), "saveChanges");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// setRetainInstance keeps this instance and its m-fields across configuration changes, so
		// values are loaded only here and onCreateView rebuilds the form from the fields.
		setRetainInstance(true);

		mUsageGuid = getActivity().getIntent().getStringExtra("usageItemGuid");

		// Edit mode reads the item's stored values once, using the same field keys that save
		// writes each field under.
		if (mUsageGuid != null) {
			DataContext dataContext = new DataContext(getContext());
			dataContext.open();
			Dictionary<String, String> values = DataTypeValue.valuesForItemGuid(dataContext, mUsageGuid);
			dataContext.close();

			mQuantity = values.get("EEB01CD1-720B-4CF2-84EB-E9C4EBE247E1");
			mComments = values.get("1C9A40AE-CDDE-4AED-8687-0D545DCA64BF");
			mJobsiteGuid = values.get("CB8618D7-6013-44DC-9F79-5E7E604F2E64");
			mMaterialGuid = values.get("91CC2AD1-519B-405F-B9CA-8B199364D3F3");
			mMaterialUom = DataTypeItem.getUnitOfMeasurementForMaterial(mMaterialGuid, dataContext);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		getActivity().setTitle("Material Usage");

		View v = inflater.inflate(R.layout.material_usage_edit, container, false);

		EditText editTextQuantity = (EditText) v.findViewById(R.id.EditTextQuantityValue);
		// The text is set before the watcher is attached, so this initial value does not trigger
		// afterTextChanged.
		editTextQuantity.setText(mQuantity);
		editTextQuantity.setFilters(new InputFilter[] { new DecimalDigitsInputFilter(3) });
		editTextQuantity.addTextChangedListener(new DefaultTextWatcher() {
			@Override
			public void afterTextChanged(final Editable s) {
				mQuantity = Misc.nullIfEmpty(s.toString());
			}
		});

		TextView tvUom = (TextView) v.findViewById(R.id.TextViewUom);
		tvUom.setText(mMaterialUom);

		EditText editTextComments = (EditText) v.findViewById(R.id.EditTextCommentsValue);
		editTextComments.setText(mComments);
		editTextComments.addTextChangedListener(new DefaultTextWatcher() {
			@Override
			public void afterTextChanged(final Editable s) {
				mComments = Misc.nullIfEmpty(s.toString());
			}
		});

		Button buttonJobsite = (Button) v.findViewById(R.id.ButtonJobsite);
		// A null guid shows a prompt; otherwise the title is looked up with kind 2, the kind the
		// history list's filter treats as a location.
		buttonJobsite
				.setText(mJobsiteGuid == null ? "Choose a location.."
						: FieldNoteViewFragment.getAssocTitle(
								mJobsiteGuid,
								2,
								getContext()));
		buttonJobsite.setOnClickListener(view -> onButtonJobsiteClick());

		Button buttonMaterial = (Button) v.findViewById(R.id.ButtonMaterial);
		// Kind 5 is the kind the history list's filter treats as a material.
		buttonMaterial.setText(mMaterialGuid == null ? "Choose a material.."
				: FieldNoteViewFragment.getAssocTitle(
						mMaterialGuid,
						5,
						getContext()));
		buttonMaterial.setOnClickListener(view -> onButtonMaterialClick());

		((Button) v.findViewById(R.id.ButtonSave)).setOnClickListener(view -> onButtonSaveClick());
		((Button) v.findViewById(R.id.ButtonCancel)).setOnClickListener(view -> getActivity().finish());

		// Cancel is shown only when editing; a new-entry form is left through back or Save.
		if (mUsageGuid == null) {
			((Button) v.findViewById(R.id.ButtonCancel)).setVisibility(View.GONE);
		}
		
		return v;
	}

	@Override
	public void onSimpleDialogPositiveButtonTap(String nameArg) {
		if (nameArg.equals("saveChanges")) {
			onButtonSaveClick();
		}
	}

	@Override
	public void onSimpleDialogNegativeButtonTap(String nameArg) {

	}

	/**
	 * New records also get a creation timestamp, the current employee and the last accurate
	 * location. Edits rewrite quantity, comments, material and location on the existing item.
	 * New records get comments only when non-null; edits always write them, empty when cleared.
	 */
	public void save() {
		DataContext dataContext = new DataContext(getContext());
		dataContext.open();

		// mUsageGuid decides between inserting a new item and rewriting the item named by the
		// intent extra.
		if (mUsageGuid == null) {
			BasicEntity item = DataTypeItem.insertNew(dataContext, Constants.GUID_DATA_TYPE_MATERIAL_USAGE, AppSettings.getEmployeeGuid(getContext()), null,
					LocationHelper.getLastKnownAccurateLocation(getContext()));

			DataTypeValue.insertOrUpdate(dataContext, item.getGuid(),
					"192EF83D-FE25-4AC2-B651-A3C8D67B4F39", Misc.formatDateForXml(new Date()));

			DataTypeValue.insertOrUpdate(dataContext, item.getGuid(),
					"EEB01CD1-720B-4CF2-84EB-E9C4EBE247E1", mQuantity);

			if (mComments != null) {
				DataTypeValue.insertOrUpdate(dataContext, item.getGuid(),
						"1C9A40AE-CDDE-4AED-8687-0D545DCA64BF", mComments);
			}

			DataTypeValue.insertOrUpdate(dataContext, item.getGuid(), "91CC2AD1-519B-405F-B9CA-8B199364D3F3",
					mMaterialGuid);
			DataTypeValue.insertOrUpdate(dataContext, item.getGuid(), "CB8618D7-6013-44DC-9F79-5E7E604F2E64",
					mJobsiteGuid);

			AnalyticsHelper.create(
					getContext(),
					AnalyticsHelper.ANALYTICS_FEATURE_MATERIAL_USAGE_DETAIL,
					AnalyticsHelper.ANALYTICS_PROPERTY_SCREEN);
		} else {
			// The key is read again from the same intent extra that onCreate used to fill
			// mUsageGuid.
			String usageItemGuid = getActivity().getIntent().getStringExtra("usageItemGuid");

			DataTypeValue.insertOrUpdate(dataContext, usageItemGuid,
					"EEB01CD1-720B-4CF2-84EB-E9C4EBE247E1", mQuantity);

			DataTypeValue.insertOrUpdate(dataContext, usageItemGuid,
					"1C9A40AE-CDDE-4AED-8687-0D545DCA64BF", mComments != null ? mComments : "");

			DataTypeValue.insertOrUpdate(dataContext, usageItemGuid, "91CC2AD1-519B-405F-B9CA-8B199364D3F3",
					mMaterialGuid);
			DataTypeValue.insertOrUpdate(dataContext, usageItemGuid, "CB8618D7-6013-44DC-9F79-5E7E604F2E64",
					mJobsiteGuid);

			AnalyticsHelper.update(
					getContext(),
					AnalyticsHelper.ANALYTICS_FEATURE_MATERIAL_USAGE_DETAIL,
					AnalyticsHelper.ANALYTICS_PROPERTY_SCREEN);
		}

		dataContext.close();
	}

	/**
	 * Checks run in a fixed order (location, then material, then quantity) and stop at the first
	 * failure, so each call shows at most one dialog. A quantity that cannot be parsed leaves
	 * parsed at 0 and is rejected as zero. For example, "." makes parseDouble throw, and "0.0"
	 * parses to 0, so both give "Quantity must be non-zero".
	 */
	public boolean isDataValid(boolean showErrors) {
		if (mJobsiteGuid == null) {
			if (showErrors) {
				(SimpleDialogFragment.newInstance("Choose a location")).show(getFragmentManager(), null);
			}
			return false;
		}
		if (mMaterialGuid == null) {
			if (showErrors) {
				(SimpleDialogFragment.newInstance("Choose a material")).show(getFragmentManager(), null);
			}
			return false;
		}
		if (mQuantity == null) {
			if (showErrors) {
				(SimpleDialogFragment.newInstance("Enter a quantity")).show(getFragmentManager(), null);
			}
			return false;
		} else {
			double parsed = 0;
			try {
				parsed = Double.parseDouble(mQuantity);
			} catch (Exception ignored) {
			}
			if (parsed == 0) {
				if (showErrors) {
					(SimpleDialogFragment.newInstance("Quantity must be non-zero")).show(getFragmentManager(), null);
				}
				return false;
			}
		}
		
		return true;
	}

}
