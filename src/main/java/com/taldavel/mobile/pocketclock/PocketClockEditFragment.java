/*
 * Edits one existing clock event. onCreate loads the event named by the hosting activity's
 * "knownEventGuid" intent extra into private fields, and onCreateView shows them. The date and
 * time pickers and the jobsite, cost code and equipment storyboard pages write new values back
 * into those same fields. Storyboard results come back through onActivityResult with request code
 * 19. Save and back both call isDataValid first, then save writes an audit entry, updates and
 * stores the event, sets the activity result and finishes the activity.
 */
package com.taldavel.mobile.pocketclock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.taldavel.mobile.common.DatePickerDialogFragment;
import com.taldavel.mobile.common.SimpleDialogFragment;
import com.taldavel.mobile.common.TimePickerDialogFragment;
import com.taldavel.mobile.datamodel.Audit;
import com.taldavel.mobile.datamodel.DataContext;
import com.taldavel.mobile.datamodel.IncludedEntity;
import com.taldavel.mobile.datamodel.KnownEvent;
import com.taldavel.mobile.dotnet.DNBridgeHolder;
import com.taldavel.mobile.mobileforms.StoryboardContext;
import com.taldavel.mobile.persistentstate.AppSettings;
import com.taldavel.mobile.util.AnalyticsHelper;
import com.taldavel.mobile.util.Constants;
import com.taldavel.mobile.util.DefaultTextWatcher;
import com.taldavel.mobile.util.HostedActivityHooks;
import com.taldavel.mobile.util.Misc;
import com.taldavel.mobilelib.R;

import java.text.Format;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class PocketClockEditFragment
	extends Fragment
	implements HostedActivityHooks,
	           TimePickerDialogFragment.TimePickerListener,
	           DatePickerDialogFragment.DatePickerListener
{
	/**
	 * Guid of the event being edited. When the intent carries none, onCreate loads nothing and
	 * every field keeps its default.
	 */
	private String _knownEventGuid;
	
	private String _employeeGuid;
	/**
	 * Epoch milliseconds of the event. A value of 0 means unset, and the pickers then start from
	 * the current time instead.
	 */
	private long   _touchDate;
	private String _equipmentName;
	private String _jobsiteGuid;
	private String _jobsiteName;
	private String _costCodeGuid;
	private String _costCodeName;

	/**
	 * Null means the event has no equipment; onCreateView hides the equipment row in that case.
	 * Storyboard results also store null rather than an empty list.
	 */
	private ArrayList<String> _equipmentGuids;
	private String _comments;

	private String _employeeName;

	// -------------------------------------------------------------------------
	//	private
	// -------------------------------------------------------------------------

	private void onActivityResultStoryboard(int resultCode, Intent data)
	{
		// if the result code isn't ok, nothing to do
		if (resultCode != Activity.RESULT_OK) return;

		// get the storyboardContext and its results bundle
		Bundle data_ = data.getExtras();
		// The bundle may hold keys from any storyboard page, so each block below checks only its
		// own keys and handles its selection on its own.
		Bundle storyboardContext = data_.getBundle("storyboardContext");

		// a jobsite was chosen
		if (storyboardContext.getString("jobsiteGuid") != null)
		{
			// Both the guid and the name must be present; a guid without a name leaves the
			// previous jobsite in place.
			if (storyboardContext.getString("jobsiteName") != null)
			{
				_jobsiteGuid = storyboardContext.getString("jobsiteGuid");
				_jobsiteName = storyboardContext.getString("jobsiteName");

				Button button =
					(Button) getView().findViewById(R.id.ButtonJobsite);

				button.setTextColor(Color.BLACK);
				button.setText(_jobsiteName);

				// if there was a cost code set, we want to clear it if it isn't in the new jobsites ic list
				if (_costCodeGuid != null)
				{
					// The cost code is cleared only when the new jobsite has an included list that
					// lacks it. A jobsite with no included entities keeps whatever cost code was
					// set.
					DataContext dc = new DataContext(getContext()); dc.open();
					if (IncludedEntity.entityHasIncluded(dc, storyboardContext.getString("jobsiteGuid")))
					{
						if (!IncludedEntity.entityIncludesEntity(dc, storyboardContext.getString("jobsiteGuid"), _costCodeGuid))
						{
							button = (Button) getView().findViewById(R.id.ButtonCostCode);
							button.setText(DNBridgeHolder.getBridge().localize("Choose cost code"));
							button.setTextColor(Color.GRAY);
							// With the cost code now null, isDataValid refuses to save until a new
							// cost code is picked.
							_costCodeGuid = null;
							_costCodeName = null;
						}
					}
					dc.close();
				}
			}
		}

		// a cost code was chosen
		if (storyboardContext.getString("activityGuid") != null)
		{
			if (storyboardContext.getString("activityName") != null)
			{
				_costCodeGuid = storyboardContext.getString("activityGuid");
				_costCodeName = storyboardContext.getString("activityName");

				Button button =
					(Button) getView().findViewById(R.id.ButtonCostCode);

				button.setText(_costCodeName);
				button.setTextColor(Color.BLACK);
			}
		}

		// if the bundle for equipments is not null
		if (storyboardContext.getBundle("equipments") != null)
		{
			// equipments is a bundle of key=value where:
			//   key = equipmentGuid
			//   value = equipment name
			// For simplification, we get the bundle and we'll be able to loop through the keyset

			Bundle equipments = storyboardContext.getBundle("equipments");
			// Guids and names are added in the same keySet loop, so the nth name in the joined
			// text matches the nth guid in this list.
			ArrayList<String> equipmentGuids = new ArrayList<>();

			// String builder to compile the full string
			StringBuilder sb = new StringBuilder();

			// loop through the keys, which are the equipmentGuids
			for (String equipmentGuid: equipments.keySet())
			{
				// append ", " if length of stringbuilder is > 0
				if (sb.length() > 0) sb.append(", ");

				// add the guid
				equipmentGuids.add(equipmentGuid);

				// get the value (equipment name) and append to string builder
				sb.append(equipments.get(equipmentGuid));
			}

			// Example: equipments {A:"Loader", B:"Truck"} gives the text "Loader, Truck" and the
			// guids [A, B], in keySet order. An empty bundle gives the bracketed "not available"
			// text and null guids.
			String N = "[" + DNBridgeHolder.getBridge().localize("not available") + "]";
			_equipmentName = (sb.length() > 0) ? sb.toString() : N;
			_equipmentGuids = (equipmentGuids.size() == 0) ? null : equipmentGuids;

			((Button) getView().findViewById(R.id.ButtonEquipment)).setText(_equipmentName);
		}
	}

	private void onButtonCostCodeClick()
	{
		Bundle bundle = new Bundle();

		// if a jobsite is set, pass it in as the curtain
		if (_jobsiteGuid != null) { bundle.putString("curtainJobsiteGuid", _jobsiteGuid); }

		// onActivityResultStoryboard reads the chosen cost code back from the "activityGuid" and
		// "activityName" keys.
		StoryboardContext.addPage(bundle, Constants.GUID_STORYBOARD_PAGE_COST_CODE);
		StoryboardContext.showNextPageOrClose(bundle, this.getContext(), this, null, "next");
	}

	private void onButtonDateClick()
	{
		Calendar calendar = Calendar.getInstance();
		// Without a touch date, the picker opens on today.
		if (_touchDate != 0) { calendar.setTime(new Date(_touchDate)); }

		DatePickerDialogFragment f =
			DatePickerDialogFragment.newInstance
			(
				this,
				calendar.get(Calendar.YEAR ),
				calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH)
			);

		f.show(getFragmentManager(), "eventDate");
	}

	private void onButtonEquipmentClick()
	{
		// storyboard context
		Bundle storyboardContext = new Bundle();
		StoryboardContext.addPage   (storyboardContext, Constants.GUID_STORYBOARD_PAGE_EQUIPMENT);
		// Allows several pieces of equipment to be picked. The result arrives as the "equipments"
		// bundle keyed by guid.
		storyboardContext.putBoolean("multipleEquipment", true);
		StoryboardContext.showNextPageOrClose
			(storyboardContext, this.getContext(), this, null, "next");
	}

	private void onButtonJobsiteClick()
	{
		// storyboard context
		Bundle storyboardContext = new Bundle();
		StoryboardContext.addPage(storyboardContext, Constants.GUID_STORYBOARD_PAGE_JOBSITE);
		StoryboardContext.showNextPageOrClose
			(storyboardContext, this.getContext(), this, null, "next");
	}

	private void onButtonTimeClick()
	{
		Calendar calendar = Calendar.getInstance();
		// Without a touch date, the picker opens at the current time.
		if (_touchDate != 0) { calendar.setTime(new Date(_touchDate)); }

		TimePickerDialogFragment f =
			TimePickerDialogFragment.newInstance
			(
				this,
				calendar.get(Calendar.HOUR_OF_DAY),
				calendar.get(Calendar.MINUTE)
			);

		f.show(getFragmentManager(), "eventTime");
	}

	private void updateDateTime(View rootView, Context context)
	{
		// Both formats follow the device locale and 12/24-hour setting.
		// java.text.DateFormat.format also accepts the long millisecond value directly.
		Format tf = DateFormat.getTimeFormat      (context);
		Format df = DateFormat.getMediumDateFormat(context);

		((Button) rootView.findViewById(R.id.ButtonDate)).setText(df.format(_touchDate));
		((Button) rootView.findViewById(R.id.ButtonTime)).setText(tf.format(_touchDate));
	}

	public boolean isDataValid()
	{
		// Compared against the clock at the moment of validation, so a time that was valid earlier
		// can still pass or fail here.
		if (_touchDate > Calendar.getInstance().getTime().getTime()) {
			SimpleDialogFragment.newInstance(DNBridgeHolder.getBridge().localize("The time cannot be set into the future")).show(getFragmentManager(), null);
			return false;
		}

	    // Limiting the value to be no more than Two weeks in the past
		long twoWeeks = 2 * 7 * 24 * 60 * 60 * 1000; // 2 weeks
		// Example: with now = 1,700,000,000,000, any touch date before 1,698,790,400,000 is
		// rejected.
		if (_touchDate < Calendar.getInstance().getTime().getTime() - twoWeeks) {
			SimpleDialogFragment.newInstance(DNBridgeHolder.getBridge().localize("The time cannot be set to more than 2 weeks ago")).show(getFragmentManager(), null);
			return false;
		}

		// Cost code must be selected
		if (_costCodeGuid == null) {
			SimpleDialogFragment.newInstance(DNBridgeHolder.getBridge().localize("Choose cost code")).show(getFragmentManager(), null);
			return false;
		}

		return true;
	}

	// -------------------------------------------------------------------------
	//	public methods
	// -------------------------------------------------------------------------

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request code 19 carries storyboard page results; any other code goes to the base
		// Fragment handling.
		switch (requestCode)
        {
            // storyboard result
            case 19:
                onActivityResultStoryboard(resultCode, data);
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
	}

	/**
	 * Returning false keeps the user on the screen after a validation dialog. The Save button also
	 * goes through this method, so both paths validate before saving.
	 */
	@Override
	public boolean onBackButton()
	{
		// if they cannot save, return false
		if (!isDataValid()) return false;

		// save!
		save();
			
		getActivity().finish();
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The retained instance keeps the edited fields across configuration changes, which keeps
		// the intent from being loaded again.
		setRetainInstance(true);
		setHasOptionsMenu(true);

		// get the knownEventGuid
		_knownEventGuid = getActivity().getIntent().getStringExtra("knownEventGuid");
		
		if( _knownEventGuid != null )
		{
			DataContext dc = new DataContext(getContext()); dc.open();
	
			// Display names are resolved once, here, through PocketClockViewFragment helpers.
			// Later edits get their names directly from storyboard results.
			KnownEvent ke = (KnownEvent)dc.fetchEntityWithGuid( "KnownEvent", _knownEventGuid );
			_employeeGuid = ke.getEmployeeGuid();
			_touchDate = ke.getTouchDate().getTime();
			_jobsiteGuid = ke.getJobsiteGuid();
			_costCodeGuid = ke.getCostCodeGuid();
			
			_equipmentGuids = ke.getEquipmentGuids();
			_comments = ke.getComments();

			_employeeName = PocketClockViewFragment.getEmployeeText(dc, _employeeGuid, getContext());
			_jobsiteName = PocketClockViewFragment.getJobsiteText(dc, _jobsiteGuid, getContext());
			_costCodeName = PocketClockViewFragment.getCostCodeText(dc, _costCodeGuid, getContext());
			_equipmentName = PocketClockViewFragment.getEquipmentText(dc, _equipmentGuids, getContext());
			
			dc.close();
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);

		getActivity().setTitle(DNBridgeHolder.getBridge().localize("Time Record"));

		// view and layout elements
		View rootView =
			inflater.inflate
				(R.layout.pocketclock_history_detail_edit, container, false);

		// set the "static" elements
		((TextView) rootView.findViewById(R.id.TextViewEmployeeValue)).setText(_employeeName);

		// date/time
		Button bDate = (Button) (rootView.findViewById(R.id.ButtonDate));
		Button bTime = (Button) (rootView.findViewById(R.id.ButtonTime));

		// handle the dialogs for date/time
		bDate.setOnClickListener(v -> onButtonDateClick());
		bTime.setOnClickListener(v -> onButtonTimeClick());

		// set the date/time
		updateDateTime(rootView, getContext());

		// handle jobsite button
		Button b = (Button) rootView.findViewById(R.id.ButtonJobsite);
		b.setText(_jobsiteName);
		b.setOnClickListener(v -> onButtonJobsiteClick());

		b = (Button) rootView.findViewById(R.id.ButtonCostCode);
		b.setText(_costCodeName);
		b.setOnClickListener(v -> onButtonCostCodeClick());
		// Clock-out events keep GUID_CLOCK_OUT as their cost code, which is non-null, so they
		// still pass the cost code check in isDataValid.
		if (Constants.GUID_CLOCK_OUT.equals(_costCodeGuid))
		{
			// clock-out events have no cost code to edit
            rootView.findViewById(R.id.LinearLayoutCostCode).setVisibility(View.GONE);
		}

		b = (Button) rootView.findViewById(R.id.ButtonEquipment);
		b.setText(_equipmentName);
		b.setOnClickListener(v -> onButtonEquipmentClick());
		if( _equipmentGuids == null )
		{
			// no equipment, hide the equipment row
			rootView.findViewById(R.id.LinearLayoutEquipment).setVisibility(View.GONE);
		}

		// When comments are disabled, _comments keeps its loaded value and save writes it back
		// unchanged.
		if (AppSettings.getAllowClockEventComment(this.getContext()) == 1)
		{
			// comments
			EditText et = (EditText) rootView.findViewById(R.id.EditTextCommentsValue);
			et.setText(_comments);
			et.addTextChangedListener(new DefaultTextWatcher()
			{
				@Override
				public void afterTextChanged(Editable s) { _comments = Misc.nullIfEmpty(s.toString()); }
			});
		}
		else
		{
			rootView.findViewById(R.id.LinearLayoutComments).setVisibility(View.GONE);
		}

		// save and cancel buttons
		b = (Button) rootView.findViewById(R.id.ButtonSave);
		b.setOnClickListener(v -> onBackButton());
		b.setText(DNBridgeHolder.getBridge().localize("Save"));

		b = (Button) rootView.findViewById(R.id.ButtonCancel);
		// Cancel finishes without calling setResult, so none of the edited fields are written.
		b.setOnClickListener(v -> getActivity().finish());
		b.setText(DNBridgeHolder.getBridge().localize("Cancel"));

		((TextView) rootView.findViewById(R.id.TextViewEmployeeLabel)).setText(DNBridgeHolder.getBridge().localize("Employee"));
		((TextView) rootView.findViewById(R.id.TextViewDateTimeLabel)).setText(DNBridgeHolder.getBridge().localize("Date & time"));
		((TextView) rootView.findViewById(R.id.TextViewJobsiteLabel)).setText(DNBridgeHolder.getBridge().localize("Location"));
		((TextView) rootView.findViewById(R.id.TextViewCostCodeLabel)).setText(DNBridgeHolder.getBridge().localize("Cost code"));
		((TextView) rootView.findViewById(R.id.TextViewEquipmentLabel)).setText(DNBridgeHolder.getBridge().localize("Equipment"));
		((TextView) rootView.findViewById(R.id.TextViewCommentsLabel)).setText(DNBridgeHolder.getBridge().localize("Comment"));

		// return it
		return rootView;
	}

	@Override
	public void onDateSet(String tag, int year, int month, int day)
	{
		// abandon ship
		if (!isAdded()) return;

		//     start from the current touch date, if any
		Calendar calendar = Calendar.getInstance();
		if (_touchDate != 0) { calendar.setTime(new Date(_touchDate)); }

		//     set the picked date
		calendar.set(Calendar.YEAR , year );
		calendar.set(Calendar.MONTH, month);
		calendar.set(Calendar.DAY_OF_MONTH, day);

		//     define seconds to be zero
		calendar.set(Calendar.SECOND, 0);

		//     store the new touch date
		_touchDate = calendar.getTimeInMillis();

		//     refresh the date/time buttons
		updateDateTime(getView(), getContext());
	}

	@Override
	public void onTimeSet(String tag, int hour, int minute)
	{
		// abandon ship
		if (!isAdded()) return;

		//     start from the current touch date, if any
		Calendar calendar = Calendar.getInstance();
		if (_touchDate != 0) { calendar.setTime(new Date(_touchDate)); }

		//     set the picked time
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);

		//     define seconds to be zero
		calendar.set(Calendar.SECOND, 0);

		//     store the new touch date
		_touchDate = calendar.getTimeInMillis();

		//     refresh the date/time buttons
		updateDateTime(getView(), getContext());
	}

	public void save()
	{
		DataContext dc = new DataContext(getContext());
		dc.open();

		// record the change in the audit log
		KnownEvent ke = (KnownEvent) (dc.fetchEntityWithGuid("KnownEvent", _knownEventGuid));
		// The audit call gets the event before the setters below change it, together with the new
		// values, so it sees both the old and the new state.
		Audit.insertKnownEventChange
		(
			dc,
			ke,
			_jobsiteGuid,
			_costCodeGuid,
			_equipmentGuids,
			new Date(_touchDate),
			_comments,
			this.getContext()
		);

		// now update our known event
		ke.setEmployeeGuid(_employeeGuid);
		ke.setJobsiteGuid (_jobsiteGuid );
		ke.setCostCodeGuid(_costCodeGuid);
		ke.setTouchDate(new Date(_touchDate));
		ke.setEquipmentGuids(_equipmentGuids);
		ke.setComments(_comments);
		// The modified date is the time of saving, not the edited touch date.
		ke.setModifiedDate(Calendar.getInstance().getTime());

		ke.save(dc);

		dc.close();

		// give our parent the edited known event
		Intent i = new Intent();
		// The caller receives the edited event's guid under the same "knownEventGuid" key this
		// screen was opened with.
		i.putExtra("knownEventGuid", ke.getGuid());
		getActivity().setResult(Activity.RESULT_OK, i);

		// Each successful save is reported under the punch detail feature.
		AnalyticsHelper.update(getContext(), AnalyticsHelper.ANALYTICS_FEATURE_PUNCH_DETAIL, AnalyticsHelper.ANALYTICS_PROPERTY_SCREEN);
	}
}
