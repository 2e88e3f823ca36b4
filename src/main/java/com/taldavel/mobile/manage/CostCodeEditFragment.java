/*
 * Edits an existing cost code or creates a new one. onCreate loads the fields when the intent
 * carries a guid, and onCreateView binds five text boxes to member copies, turning empty text into
 * null. Both the Save button and the host's back hook run onBackButton. It validates, saves by
 * insert or update, sets the activity result to the guid, pushes a newly created code if a
 * connection is available, and then finishes.
 */
package com.taldavel.mobile.manage;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.taldavel.mobile.common.SimpleDialogFragment;
import com.taldavel.mobile.datamodel.BasicEntity;
import com.taldavel.mobile.datamodel.CostCode;
import com.taldavel.mobile.datamodel.DataContext;
import com.taldavel.mobile.dotnet.CostCodeDetailsInfo;
import com.taldavel.mobile.dotnet.DNBridgeHolder;
import com.taldavel.mobile.persistentstate.AppSettings;
import com.taldavel.mobile.util.AnalyticsHelper;
import com.taldavel.mobile.util.DefaultTextWatcher;
import com.taldavel.mobile.util.HostedActivityHooks;
import com.taldavel.mobile.util.LogFile;
import com.taldavel.mobile.util.Misc;
import com.taldavel.mobile.util.Reachability;
import com.taldavel.mobilelib.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

public class CostCodeEditFragment extends Fragment implements HostedActivityHooks
{
	/**
	 * Null means create mode; otherwise it is the guid of the code being edited.
	 */
	private String mCostCodeGuid;

	/**
	 * A nullable Boolean, null until the first create; it is true only between saving a new code
	 * and pushing it.
	 */
	private Boolean mPushToApi;

	/**
	 * Set by save and read afterwards by onBackButton for the push and log messages.
	 */
	private CostCode mCostCode;
	private String mName;
	private String mIdNumber;
	private String mNameSpanish;
	private String mNameFrench;
	private String mComments;

	// Lifecycle
	// ------------------------------------------------------------------------------------------------
	//
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps the edited member values when the activity is recreated.
		setRetainInstance(true);

		Intent intent = getActivity().getIntent();
		mCostCodeGuid = intent.getStringExtra("guid");

		// Load the fields of an existing CostCode
		//
		if (mCostCodeGuid != null)
		{
			DataContext dc = new DataContext(getContext());
			dc.open();
			// The cast assumes the guid matches a stored CostCode; the getters below read the
			// entity already loaded before close.
			CostCode costCode = (CostCode)dc.fetchEntityWithGuid("CostCode", mCostCodeGuid);
			dc.close();

			mName = costCode.getName();
			mIdNumber = costCode.getIdNumber();
			mNameSpanish = costCode.getNameSpanish();
			mNameFrench = costCode.getNameFrench();
			mComments = costCode.getComments();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);

		getActivity().setTitle("Cost Code");
		View view = inflater.inflate(R.layout.manage_cost_code_detail_edit, container, false);

		EditText editName = (EditText)view.findViewById(R.id.EditTextNameValue);
		// Text is set before the watcher is attached, so filling in the initial value does not
		// rewrite the field.
		editName.setText(mName);
		editName.addTextChangedListener(new DefaultTextWatcher() {

			@Override
			public void afterTextChanged(Editable editable) {
				// Empty text becomes null, so clearing the name is caught by the null check in
				// isDataValid.
				mName = Misc.nullIfEmpty(editable.toString());
			}
		});

		EditText editIdNumber = (EditText)view.findViewById(R.id.EditTextIdNumberValue);
		editIdNumber.setText(mIdNumber);
		editIdNumber.addTextChangedListener(new DefaultTextWatcher() {

			@Override
			public void afterTextChanged(Editable editable) {
				mIdNumber = Misc.nullIfEmpty(editable.toString());
			}
		});

		EditText editNameSpanish = (EditText)view.findViewById(R.id.EditTextNameSpanishValue);
		editNameSpanish.setText(mNameSpanish);
		editNameSpanish.addTextChangedListener(new DefaultTextWatcher() {

			@Override
			public void afterTextChanged(Editable editable) {
				mNameSpanish = Misc.nullIfEmpty(editable.toString());
			}
		});

		EditText editNameFrench = (EditText)view.findViewById(R.id.EditTextNameFrenchValue);
		editNameFrench.setText(mNameFrench);
		editNameFrench.addTextChangedListener(new DefaultTextWatcher() {

			@Override
			public void afterTextChanged(Editable editable) {
				mNameFrench = Misc.nullIfEmpty(editable.toString());
			}
		});

		EditText editComments = (EditText)view.findViewById(R.id.EditTextCommentsValue);
		editComments.setText(mComments);
		editComments.addTextChangedListener(new DefaultTextWatcher() {

			@Override
			public void afterTextChanged(Editable editable) {
				mComments = Misc.nullIfEmpty(editable.toString());
			}
		});

		Button buttonSave = (Button)view.findViewById(R.id.ButtonSave);
		// Save goes through the same validate-and-save path as the back button.
		buttonSave.setOnClickListener(v -> onBackButton());

		Button buttonCancel = (Button)view.findViewById(R.id.ButtonCancel);
		// Cancel finishes without writing anything or setting a result.
		buttonCancel.setOnClickListener(v -> getActivity().finish());

		return view;
	}

	// Helpers
	// ------------------------------------------------------------------------------------------------
	//
	public void save()
	{
		DataContext dc = new DataContext(getContext());
		dc.open();

		// Create a new CostCode
		//
		if (mCostCodeGuid == null)
		{
			mCostCode = CostCode.insertNew(dc, mName, mNameSpanish, mNameFrench, mIdNumber, mComments,
					AppSettings.getEmployeeGuid(getContext()), null);

			LogFile.i(String.format("CCEF:CreatedCostCode:%s/%s", mCostCode.getName(), mCostCode.getGuid()));

			AnalyticsHelper.create(getContext(),
					AnalyticsHelper.ANALYTICS_FEATURE_COST_CODE_DETAIL,
					AnalyticsHelper.ANALYTICS_PROPERTY_SCREEN);

			// Only newly created codes are flagged for pushing; edits to existing codes are saved
			// locally only.
			mPushToApi = true; // flag the new cost code to be pushed to the API
		}
		else
		{
			// Update an existing CostCode
			//
			mCostCode = (CostCode)dc.fetchEntityWithGuid("CostCode", mCostCodeGuid);
			mCostCode.setName(mName);
			mCostCode.setIdNumber(mIdNumber);
			mCostCode.setNameSpanish(mNameSpanish);
			mCostCode.setNameFrench(mNameFrench);
			mCostCode.setComments(mComments);
			mCostCode.setModifiedDate(Calendar.getInstance().getTime());
			mCostCode.save(dc);

			AnalyticsHelper.update(getContext(),
					AnalyticsHelper.ANALYTICS_FEATURE_COST_CODE_DETAIL,
					AnalyticsHelper.ANALYTICS_PROPERTY_SCREEN);
		}

		dc.close();

		// The caller gets the guid of the created or updated code under "entityGuid".
		Intent intent = new Intent();
		intent.putExtra("entityGuid", mCostCode.getGuid());
		getActivity().setResult(Activity.RESULT_OK, intent);
	}

	public boolean isDataValid()
	{
		// Only the name is required; the id number may be null.
		if (mName == null)
		{
			SimpleDialogFragment.newInstance("Enter a description").show(getFragmentManager(), null);
			return false;
		}

		// Reject a name and id already used by another cost code
		//
		DataContext dc = new DataContext(getContext());
		dc.open();
		// The lookup matches on the name and id number together.
		BasicEntity entity = CostCode.fetchWithName(dc, mName, mIdNumber);
		dc.close();

		// A match with the edited code's own guid is allowed; in create mode mCostCodeGuid is
		// null, equalsIgnoreCase(null) is false, and any match counts as a duplicate.
		if (entity != null && !entity.getGuid().equalsIgnoreCase(mCostCodeGuid))
		{
			SimpleDialogFragment.newInstance("A cost code with this information already exists")
					.show(getFragmentManager(), null);
			return false;
		}

		return true;
	}

	// HostedActivityHooks
	// ------------------------------------------------------------------------------------------------
	//
	@Override
	public boolean onBackButton()
	{
		if (isDataValid())
		{
			save();

			// Boolean.TRUE.equals treats the initial null as false.
			if(Boolean.TRUE.equals(mPushToApi)){
				// The flag is reset before pushing, so a repeated back press cannot push the same
				// code twice.
				mPushToApi = false;

				CostCodeDetailsInfo costCodeInfo = CostCodeDetailsInfo.FromCostCode(mCostCode);
				if (Reachability.isConnected(getContext())) {
					LogFile.i(String.format("CCEF:PushNewCostCode:%s", mCostCode.getName()));

					DNBridgeHolder.getBridge().pushCreatedCostCode(costCodeInfo);

					DataContext dc = new DataContext(getContext());
					dc.open();
					// A fresh DataContext is opened because save closed its own; it updates only
					// this code's status.
					dc.setEntityStatusWithGuidsNotWritable("CostCode", new ArrayList<>(Arrays.asList(mCostCode.getGuid())));
					dc.close();
				} else {
					// Offline, the new code is only logged and nothing is pushed from this method.
					LogFile.i(String.format("CCEF:OfflineNewCostCode:%s", mCostCode.getName()));
				}
			}

			// The screen finishes after any valid save, whether or not a push happened.
			getActivity().finish();
			return true;
		}

		// Returning false keeps the screen open with the validation dialog showing.
		return false;
	}
}
