/*
 * Shows a form for recording a new expense usage, or for editing an existing one when the hosting
 * activity's intent carries a "usageItemGuid" extra. onCreate loads the stored values into fields
 * when editing, and onCreateView binds those fields to widgets. Text watchers, the date picker
 * callback and storyboard picker results write back into the same fields. The save button and the
 * back handler check the fields with isDataValid, then save writes them as data-type values
 * through a DataContext. After an edit is saved the activity finishes, while a new record leaves
 * the form open and partly cleared for the next entry.
 */
package com.taldavel.mobile.expenses;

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
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.taldavel.mobile.common.DatePickerDialogFragment;
import com.taldavel.mobile.common.SimpleDialogFragment;
import com.taldavel.mobile.datamodel.BasicEntity;
import com.taldavel.mobile.datamodel.DataContext;
import com.taldavel.mobile.datamodel.DataTypeItem;
import com.taldavel.mobile.datamodel.DataTypeValue;
import com.taldavel.mobile.datamodel.SiteHubFeedEvent;
import com.taldavel.mobile.fieldnotes.FieldNoteViewFragment;
import com.taldavel.mobile.mobileforms.StoryboardContext;
import com.taldavel.mobile.persistentstate.AppSettings;
import com.taldavel.mobile.synchronization.NetworkScheduler;
import com.taldavel.mobile.synchronization.operations.SendSiteHubEventsOperation;
import com.taldavel.mobile.util.AnalyticsHelper;
import com.taldavel.mobile.util.Constants;
import com.taldavel.mobile.util.DecimalDigitsInputFilter;
import com.taldavel.mobile.util.DefaultTextWatcher;
import com.taldavel.mobile.util.HostedActivityHooks;
import com.taldavel.mobile.util.LocationHelper;
import com.taldavel.mobile.util.LogFile;
import com.taldavel.mobile.util.Misc;
import com.taldavel.mobilelib.R;

import java.util.Calendar;
import java.util.Date;
import java.util.Dictionary;

public class ExpenseUsageEditFragment extends Fragment
        implements
            HostedActivityHooks,
            DatePickerDialogFragment.DatePickerListener,
            SimpleDialogFragment.SimplePositiveNegativeDialogFragmentListener
{

    /**
     * Selected date in epoch milliseconds. The date handlers treat 0 as unset, though onCreate
     * always assigns a value.
     */
    private long _date;

    /**
     * GUIDs of the chosen employee, jobsite and expense type; null means nothing is chosen, and
     * isDataValid rejects that.
     */
    private String _employeeGuid;
    private String _jobsiteGuid;
    private String _expenseTypeGuid;
    /**
     * Mirror the amount and comments text boxes through their watchers; an empty box is stored as
     * null, so a null check here means blank input.
     */
    private String _amount;
    private String _comments;

    /**
     * Non-null only when editing. It selects the edit branch of save, makes a successful save
     * finish the activity, and keeps the cancel button visible.
     */
    private String _usageGuid;

    /**
     * Each of the three guid/name pairs is applied only when both are present, so a partial result
     * leaves that field as it was. The chosen guid is also stored as the most recent in
     * AppSettings, which onBackButton compares against. A non-OK result is ignored.
     */
    private void onActivityResultStoryboard(int resultCode, Intent result) {
        if(resultCode != Activity.RESULT_OK) return;

        Bundle storyboardBundle = result.getExtras();
        Bundle locBundle = storyboardBundle.getBundle("storyboardContext");
        if(locBundle.getString("employeeGuid") != null && locBundle.getString("employeeName") != null) {
            _employeeGuid = locBundle.getString("employeeGuid");
            AppSettings.setExpenseUsageMostRecentEmployeeGuid(getContext(), _employeeGuid);
            ((Button)getView().findViewById(R.id.ButtonEmployee)).setText(locBundle.getString("employeeName"));
        }
        if(locBundle.getString("jobsiteGuid") != null && locBundle.getString("jobsiteName") != null) {
            _jobsiteGuid = locBundle.getString("jobsiteGuid");
            AppSettings.setExpenseUsageMostRecentJobsiteGuid(getContext(), _jobsiteGuid);
            ((Button)getView().findViewById(R.id.ButtonJobsite)).setText(locBundle.getString("jobsiteName"));
        }
        if(locBundle.getString("expenseTypeGuid") != null && locBundle.getString("expenseTypeName") != null) {
            _expenseTypeGuid = locBundle.getString("expenseTypeGuid");
            AppSettings.setExpenseUsageMostRecentExpenseTypeGuid(getContext(), _expenseTypeGuid);
            ((Button)getView().findViewById(R.id.ButtonExpenseType)).setText(locBundle.getString("expenseTypeName"));
        }
    }

    /**
     * Seeds the picker with the current _date, or with today when _date is 0; the choice comes
     * back through onDateSet.
     */
    private void onButtonDateClick() {
        Calendar cal = Calendar.getInstance();
        if(_date != 0)
            cal.setTime(new Date(_date));

        DatePickerDialogFragment
                .newInstance(this, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH))
                .show(getFragmentManager(), "expenseDate");
    }

    /**
     * Launches a one-page storyboard with this fragment as target. The pick returns through
     * onActivityResult to onActivityResultStoryboard; the jobsite and expense type buttons work
     * the same way.
     */
    private void onButtonEmployeeClick() {
        Bundle storyboardContext = new Bundle();
        StoryboardContext.addPage(storyboardContext, Constants.GUID_STORYBOARD_PAGE_EMPLOYEE);
        StoryboardContext.showNextPageOrClose(storyboardContext, getContext(), this, null, "next");
	}

    private void onButtonExpenseTypeClick() {
        Bundle storyboardContext = new Bundle();
        StoryboardContext.addPage(storyboardContext, Constants.GUID_STORYBOARD_PAGE_EXPENSE_TYPE);
        StoryboardContext.showNextPageOrClose(storyboardContext, getContext(), this, null, "next");
    }

    private void onButtonJobsiteClick() {
        Bundle storyboardContext = new Bundle();
        StoryboardContext.addPage(storyboardContext, Constants.GUID_STORYBOARD_PAGE_JOBSITE);
        StoryboardContext.showNextPageOrClose(storyboardContext, getContext(), this, null, "next");
    }

    /**
     * Validation shows an alert on failure and nothing is saved. When editing, the activity
     * returns RESULT_OK and finishes. When recording, the screen stays open: employee, type and
     * date are kept for the next entry, and amount, comments and jobsite are cleared.
     */
    private void onButtonSaveClick() {
        if(!isDataValid(true)) return;
        save();

        if(_usageGuid != null) {
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        } else {
            Toast.makeText(getActivity(), "Expense recorded!", Toast.LENGTH_SHORT).show();

            ((EditText)getView().findViewById(R.id.EditTextAmountValue)).setText("");
            ((EditText)getView().findViewById(R.id.EditTextCommentsValue)).setText("");
            // Only the field and its button are reset; the most recent jobsite in AppSettings
            // keeps its value.
            _jobsiteGuid = null;
            ((Button)getView().findViewById(R.id.ButtonJobsite)).setText("Choose Location..");

            // Tells any registered receivers that a usage was added.
            Intent broadcast = new Intent();
            broadcast.setAction("com.taldavel.mobile.expenseusagechanged");
            getActivity().sendBroadcast(broadcast);
        }
    }

    private void updateDateButton() {
        Button buttonDate = (Button)getView().findViewById(R.id.ButtonDate);
        buttonDate.setText(Misc.getNiceDate(_date, getContext()));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 19 carries storyboard picker results; any other code goes to the default
        // handling.
        switch(requestCode) {
            case 19:
                onActivityResultStoryboard(resultCode, data);
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onBackButton() {
        // Picks made on this screen also update the most-recent settings, so they alone don't
        // count as a change. A loaded value that differs from the stored most recent one does
        // count, for example editing a usage whose jobsite is not the last one picked.
        boolean locationsChanged =
                _employeeGuid != null && !_employeeGuid.equals(AppSettings.getExpenseUsageMostRecentEmployeeGuid(getContext()))
                || _jobsiteGuid != null && !_jobsiteGuid.equals(AppSettings.getExpenseUsageMostRecentJobsiteGuid(getContext()))
                || _expenseTypeGuid != null && !_expenseTypeGuid.equals(AppSettings.getExpenseUsageMostRecentExpenseTypeGuid(getContext()));
        // Returns true on every path, so the host never applies its own back handling.
        if (_amount != null || _comments != null || locationsChanged) {
            // If a change exists and the data is valid, it is saved silently. Otherwise a dialog
            // tagged "saveChanges" asks, and its positive answer runs onButtonSaveClick.
            if (isDataValid(false)) { // If data is valid, save it
                save();
                getActivity().finish();
            }
            else { // Data is not valid, ask user what to do
                SimpleDialogFragment frag = SimpleDialogFragment.newInstance(this, "Do you want to save your changes?", "Save", "Cancel");
                frag.show(getFragmentManager(), "saveChanges");
                return true; // handled
            }
        }
        else
            getActivity().finish();
        return true;
    }

	@Override
	public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fields survive a configuration change because the instance is retained, and
        // onCreateView fills the new widgets from them.
        setRetainInstance(true);
        _usageGuid = getActivity().getIntent().getStringExtra("usageItemGuid");
        if(_usageGuid != null) {
            DataContext context = new DataContext(getContext());
            context.open();
            // Values are keyed by attribute GUIDs, and save writes them back under the same keys.
            Dictionary<String, String> values = DataTypeValue.valuesForItemGuid(context, _usageGuid);
            context.close();

            _amount = values.get("F2101373-EC0D-49BA-B8A5-D314C5A63A91");
            _comments = values.get("784E1DC2-446F-4CBD-8E8E-61C7BD5C7E2B");
            _employeeGuid = values.get("A5F1505D-4E1D-4913-825A-531B2FBF8152");
            _jobsiteGuid = values.get("9CF43C9F-3F66-4499-A5DA-108D7D326CBC");
            _expenseTypeGuid = values.get("3510A2A5-5680-4E08-8203-FF8F0751E3B3");
            // The date is stored as a date-only string and converted back to epoch milliseconds
            // here.
            _date = Misc.parseDateOnlyString(values.get("465D22BC-550E-46E6-A1E6-9C8BCD241A33")).getTime();
        } else {
            // A new usage defaults to the current moment.
            _date = System.currentTimeMillis();
        }
	}

	@Override
	public View onCreateView (LayoutInflater li, ViewGroup vg, Bundle savedInstanceState) {
        super.onCreateView(li, vg, savedInstanceState);
		getActivity().setTitle("Expenses");
	
		View v = li.inflate(R.layout.expense_usage_edit, vg, false);
		
		Button buttonDate = v.findViewById(R.id.ButtonDate);
		buttonDate.setText(Misc.getNiceDate(_date, getContext()));
		buttonDate.setOnClickListener(view -> onButtonDateClick());

        EditText editAmount = v.findViewById(R.id.EditTextAmountValue);
        editAmount.setText(_amount);
        // DecimalDigitsInputFilter is built with 2, which governs what can be typed into the
        // amount.
        editAmount.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(2)});
        editAmount.addTextChangedListener(new DefaultTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Keeps _amount in step with the box. nullIfEmpty turns "" into null, so clearing
                // the box counts as no amount.
                _amount = Misc.nullIfEmpty(s.toString());
            }
        });

        EditText editComments = v.findViewById(R.id.EditTextCommentsValue);
        editComments.setText(_comments);
        editComments.addTextChangedListener(new DefaultTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                _comments = Misc.nullIfEmpty(s.toString());
            }
        });

		Button buttonEmployee = v.findViewById(R.id.ButtonEmployee);
        // A chosen employee shows the title from getAssocTitle; otherwise the button shows a
        // prompt. The two buttons below follow the same pattern.
        buttonEmployee.setText(_employeeGuid == null
                ? "Choose Employee.."
                : FieldNoteViewFragment.getAssocTitle(_employeeGuid, 1, getContext())
        );
        buttonEmployee.setOnClickListener(view -> onButtonEmployeeClick());

        Button buttonJobsite = v.findViewById(R.id.ButtonJobsite);
        buttonJobsite.setText(_jobsiteGuid == null
                ? "Choose Location.."
                : FieldNoteViewFragment.getAssocTitle(_jobsiteGuid, 2, getContext())
        );
        buttonJobsite.setOnClickListener(view -> onButtonJobsiteClick());

        Button buttonExpenseType = v.findViewById(R.id.ButtonExpenseType);
        buttonExpenseType.setText(_expenseTypeGuid == null
                ? "Choose Type.."
                : FieldNoteViewFragment.getAssocTitle(_expenseTypeGuid, 6, getContext())
        );
        buttonExpenseType.setOnClickListener(view -> onButtonExpenseTypeClick());

		Button buttonSave = v.findViewById(R.id.ButtonSave);
		buttonSave.setOnClickListener(view -> onButtonSaveClick());
		
		Button buttonCancel = v.findViewById(R.id.ButtonCancel);
		buttonCancel.setOnClickListener(view -> getActivity().finish());

        // When recording new entries the cancel button is hidden, so the user leaves the screen
        // through back handling.
        if(_usageGuid == null) {
            Button buttonClose = v.findViewById(R.id.ButtonCancel);
            buttonClose.setVisibility(View.GONE);
        }

		return v;
	}

    @Override
    public void onDateSet(String tag, int year, int month, int day) {
        // A detached fragment has no view, so updateDateButton would fail.
        if(isAdded() == false) {
            // Ignore callbacks while detached
            return;
        }

        // The time of day comes from the existing _date, and only year, month and day are
        // replaced. Seconds are zeroed but milliseconds are not. Example: 3 March 14:30:45 with 10
        // May picked gives 10 May 14:30:00. The month is zero-based, matching the value the picker
        // was seeded with.
        Calendar c = Calendar.getInstance();
        if(_date != 0)
            c.setTime(new Date(_date));

        c.set(Calendar.YEAR, year);
        c.set(Calendar.MONTH, month);
        c.set(Calendar.DATE, day);
        c.set(Calendar.SECOND, 0);

        _date = c.getTimeInMillis();
        updateDateButton();
    }

    /**
     * Choosing not to save leaves the user on the form with nothing changed.
     */
    @Override
    public void onSimpleDialogNegativeButtonTap(String tag) {
    }

    @Override
    public void onSimpleDialogPositiveButtonTap(String tag) {
        // Goes through the normal save click, so validation runs again with alerts and shows what
        // is missing.
        if(tag.equals("saveChanges"))
            onButtonSaveClick();
    }

    /**
     * One DataContext is opened and closed around all the writes. A new usage is created by
     * insertNew with the signed-in employee setting and the last known accurate location. Its date
     * and amount are always written; the other values are written only when non-null.
     */
    public void save() {
        DataContext context = new DataContext(getContext());
        context.open();

        if(_usageGuid == null) {
            BasicEntity entity = DataTypeItem.insertNew(
                    context,
                    Constants.GUID_DATA_TYPE_EXPENSE_USAGE,
                    AppSettings.getEmployeeGuid(getContext()),
                    null,
                    LocationHelper.getLastKnownAccurateLocation(getContext())
            );
            DataTypeValue.insertOrUpdate(context, entity.getGuid(), "465D22BC-550E-46E6-A1E6-9C8BCD241A33", Misc.formatDateForXml(new Date(_date)));
            DataTypeValue.insertOrUpdate(context, entity.getGuid(), "F2101373-EC0D-49BA-B8A5-D314C5A63A91", _amount);
            if(_comments != null)
                DataTypeValue.insertOrUpdate(context, entity.getGuid(), "784E1DC2-446F-4CBD-8E8E-61C7BD5C7E2B", _comments);
            if(_employeeGuid != null)
                DataTypeValue.insertOrUpdate(context, entity.getGuid(), "A5F1505D-4E1D-4913-825A-531B2FBF8152", _employeeGuid);
            // A new usage with a jobsite also marks that jobsite not writable and queues a feed
            // event for sending.
            if(_jobsiteGuid != null) {
                DataTypeValue.insertOrUpdate(context, entity.getGuid(), "9CF43C9F-3F66-4499-A5DA-108D7D326CBC", _jobsiteGuid);
                if(_jobsiteGuid != null)
                    context.setEntityWithGuidNotWritable("Jobsite", _jobsiteGuid);

                // If the amount cannot be parsed as a double, the error is logged and the raw text
                // goes into the event in place of the currency-formatted value.
                String amount = _amount;
                try {
                    amount = Misc.formatCurrencyShort(Double.parseDouble(amount));
                }catch(Exception x) {
                    LogFile.e(x);
                }
                // The event is stamped with the current time, not the chosen expense date.
                SiteHubFeedEvent.addExpenseCreate(getContext(), _jobsiteGuid, new Date(), LocationHelper.getLastKnownAccurateLocation(getContext()), _employeeGuid, amount, _expenseTypeGuid);
                NetworkScheduler.getInstance().addOperation(new SendSiteHubEventsOperation(getContext()));
            }
            if(_expenseTypeGuid != null)
                DataTypeValue.insertOrUpdate(context, entity.getGuid(), "3510A2A5-5680-4E08-8203-FF8F0751E3B3", _expenseTypeGuid);

            AnalyticsHelper.create(getContext(), AnalyticsHelper.ANALYTICS_FEATURE_EXPENSE_DETAIL, AnalyticsHelper.ANALYTICS_PROPERTY_SCREEN);

        } else {
            // Edit path. Employee, location, type and comments are written even if null; a null
            // comment removes the stored one.
            DataTypeValue.insertOrUpdate(context, _usageGuid, "465D22BC-550E-46E6-A1E6-9C8BCD241A33", Misc.formatDateForXml(new Date(_date)));
            DataTypeValue.insertOrUpdate(context, _usageGuid, "F2101373-EC0D-49BA-B8A5-D314C5A63A91", _amount);
            DataTypeValue.insertOrUpdate(context, _usageGuid, "784E1DC2-446F-4CBD-8E8E-61C7BD5C7E2B", _comments);
            DataTypeValue.insertOrUpdate(context, _usageGuid, "A5F1505D-4E1D-4913-825A-531B2FBF8152", _employeeGuid);
            DataTypeValue.insertOrUpdate(context, _usageGuid, "9CF43C9F-3F66-4499-A5DA-108D7D326CBC", _jobsiteGuid);
            DataTypeValue.insertOrUpdate(context, _usageGuid, "3510A2A5-5680-4E08-8203-FF8F0751E3B3", _expenseTypeGuid);

            AnalyticsHelper.update(getContext(), AnalyticsHelper.ANALYTICS_FEATURE_EXPENSE_DETAIL, AnalyticsHelper.ANALYTICS_PROPERTY_SCREEN);
        }
        context.close();
    }

    /**
     * Checks run in a fixed order and stop at the first failure, so at most one dialog appears.
     * onBackButton passes false to check silently.
     */
    public boolean isDataValid(boolean alertOfErrors) {
        if(_employeeGuid == null) {
            if(alertOfErrors)
                SimpleDialogFragment.newInstance("Please choose an employee").show(getFragmentManager(), null);
            return false;
        }
        if(_jobsiteGuid == null) {
            if(alertOfErrors)
                SimpleDialogFragment.newInstance("Please choose a location").show(getFragmentManager(), null);
            return false;
        }
        if(_expenseTypeGuid == null) {
            if(alertOfErrors)
                SimpleDialogFragment.newInstance("Please choose a type").show(getFragmentManager(), null);
            return false;
        }
        if(_amount == null) {
            if(alertOfErrors)
                SimpleDialogFragment.newInstance("Please enter an amount").show(getFragmentManager(), null);
            return false;
        }
        // An amount that fails to parse leaves a at 0 and is rejected like a zero amount; for
        // example "." fails to parse and shows "Amount must be non-zero". Any non-zero parse
        // passes, negative values included.
        double a = 0;
        try {
            a = Double.parseDouble(_amount);
        } catch(Exception x) {}
        if(a == 0) {
            if(alertOfErrors)
                SimpleDialogFragment.newInstance("Amount must be non-zero").show(getFragmentManager(), null);
            return false;
        }
        return true;
    }

}
