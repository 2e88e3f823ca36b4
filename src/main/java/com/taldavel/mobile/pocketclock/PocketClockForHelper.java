package com.taldavel.mobile.pocketclock;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.taldavel.mobile.common.SimpleDialogFragment;
import com.taldavel.mobile.datamodel.DataContext;
import com.taldavel.mobile.datamodel.Group;
import com.taldavel.mobile.datamodel.Jobsite;
import com.taldavel.mobile.datamodel.KnownEvent;
import com.taldavel.mobile.dotnet.DNBridgeHolder;
import com.taldavel.mobile.dotnet.DNDataService;
import com.taldavel.mobile.mobileforms.StoryboardContext;
import com.taldavel.mobile.persistentstate.AppSettings;
import com.taldavel.mobile.util.AnalyticsHelper;
import com.taldavel.mobile.util.Constants;
import com.taldavel.mobile.util.Extras;
import com.taldavel.mobile.util.LogFile;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Builds a "ClockFor" storyboard bundle from the given extras and starts it from the given
 * fragment.
 */
public class PocketClockForHelper implements SimpleDialogFragment.SimplePositiveNegativeDialogFragmentListener {
    private boolean _isClockIn;
    private Extras _extras;
    private Fragment _fragment;
    private Context _context;

    public PocketClockForHelper
        (
            boolean isClockIn,
            Extras extras,
            Fragment fragment,
            Context context
        )
    {
        _isClockIn = isClockIn;
        _extras = extras;
        _fragment = fragment;
        _context = context;
    }

    @Override
    public void onSimpleDialogPositiveButtonTap(String tag) {
        // Only the "clockFor-ConfirmSize" dialog triggers the event. Other tags and the negative
        // button do nothing.
        if (tag.equals("clockFor-ConfirmSize")) {
            performEvent();
        }
    }

    @Override
    public void onSimpleDialogNegativeButtonTap(String tag) {

    }

    public void performBulkClockOutEvent() {
        // make our storyboard
        Bundle storyboard = new Bundle();
        storyboard.putString("screen", "ClockFor");

        // get the employees
        if (_extras.hasExtra("employeeGuids")) {
            List<String> employeeGuids = _extras.getStringList("employeeGuids");
            // More than one employee, or no "employeeName" extra, gives a count label. For
            // example, three guids give "Employees (3)".
            String employeeName = (employeeGuids.stream().count() > 1) || (!_extras.hasExtra("employeeName")) ? DNBridgeHolder.getBridge().localize("Employees") + " (" + employeeGuids.stream().count() + ")" : _extras.getString("employeeName");
            storyboard.putStringArrayList("employeeGuids", new ArrayList<>(employeeGuids));
            storyboard.putString("employeeName", employeeName);

            // default jobsite guid
            String jobsiteGuidDefault = null;

            // used to confirm if there are multiple jobsite or not
            Boolean sameJobsiteGuid = true;
            // Counts jobsite changes between consecutive employees, not distinct jobsites. For
            // example, jobsites A, B, A give 3.
            int jobsiteCount = 1;

            // grab our employee details so we can add them to the clocking records
            List<String> employeeGuidList = _extras.getStringList("employeeGuids");
            ArrayList<PocketClockDataModelItem> knownEvents = new ArrayList<>();

            // create a new data context so we query for the most recent event for each employee
            DataContext dc = new DataContext(_context); dc.open();

            // loop and create our clock events
            for (String employeeGuid: employeeGuidList) {
                // An employee with no recent event is logged and gets no clock-out record.
                KnownEvent knownEvent = KnownEvent.getMostRecentEvent(dc, employeeGuid, Constants.GUID_COST_CODE_MEAL_BREAK);
                if (knownEvent != null) {
                    // create the clocking record and store into our bundle
                    PocketClockDataModelItem ke = new PocketClockDataModelItem();
                    ke.setEmployeeGuid(knownEvent.getEmployeeGuid());
                    ke.setJobsiteGuid (knownEvent.getJobsiteGuid ());
                    // Each record keeps that employee's own last jobsite together with the
                    // clock-out cost code.
                    ke.setCostCodeGuid(Constants.GUID_CLOCK_OUT);

                    // add it into the known events
                    knownEvents.add(ke);

                    // keep track of what is the default between the employees
                    if (jobsiteGuidDefault != null)
                    {
                        if (!jobsiteGuidDefault.equals(knownEvent.getJobsiteGuid()))
                        {
                            // increment the jobsite count
                            jobsiteCount++;

                            // flag assignment
                            sameJobsiteGuid = false;
                        }
                    }

                    // assign the jobsite guid for checking
                    jobsiteGuidDefault = knownEvent.getJobsiteGuid();
                }
                else {
                    LogFile.e("DNHF:presentMealBreak:PastEventNotFound:" + employeeGuid);
                }
            }

            // close our data context
            dc.close();

            // add the jobsite
            if (sameJobsiteGuid)
            {
                Jobsite jobsite = Jobsite.fetchWithGuid(dc, jobsiteGuidDefault);

                if (jobsite != null)
                {
                    String jsdn = jobsite.getDescription(AppSettings.getEntityViewSettings(_context, 2));
                    storyboard.putString("jobsiteGuid", jobsiteGuidDefault);
                    storyboard.putString("jobsiteName", jsdn);
                }
            }
            else
            {
                // With mixed jobsites the guid is an empty string, not null, and the name shows
                // the count, for example "Locations (3)".
                storyboard.putString("jobsiteGuid", "");
                storyboard.putString("jobsiteName", DNBridgeHolder.getBridge().localize("Locations") + " (" + jobsiteCount + ")");
            }

            // add the tracking variables
            storyboard.putString("tag", "clock-event");
            storyboard.putBoolean("clock-event", true);
            storyboard.putSerializable("activityGuid", Constants.GUID_CLOCK_OUT);
            // 300000 ms is 5 minutes after the bundle is built.
            storyboard.putLong("timeout", (System.currentTimeMillis() + 300000L));
            storyboard.putSerializable("knownEventsToCreate", knownEvents);

            // jump to the confirmation
            StoryboardContext.addPage(storyboard, Constants.GUID_STORYBOARD_PAGE_CONFIRMATION);
            storyboard.putString("analyticsFeature", AnalyticsHelper.ANALYTICS_FEATURE_CLOCK_FOR);

            // jump!
            StoryboardContext.showNextPageOrClose(storyboard, _context, _fragment, null,"next");
        }
        else {
            LogFile.e("PCFH:performBulkClockOutEvent:EmployeeGuidsNotFound");
        }
    }

    // time to do the heavy lifting
    public void performEvent() {
        // retrieve all the extras
        String selectedDate = _extras.hasExtra("selectedDate") ? _extras.getString("selectedDate").toUpperCase() : null;
        // GUIDs are upper-cased, while names are used as given.
        String crewGuid = _extras.hasExtra("crewGuid") ? _extras.getString("crewGuid").toUpperCase() : null;
        String employeeGuid = _extras.hasExtra("employeeGuid") ? _extras.getString("employeeGuid").toUpperCase() : null;
        String employeeCrewName = _extras.getString("employeeCrewName");

        // location can be null
        String jobsiteGuid = _extras.hasExtra("jobsiteGuid") ? _extras.getString("jobsiteGuid").toUpperCase() : null;
        // Further down, the name is dropped whenever the jobsite guid is absent.
        String jobsiteName = _extras.hasExtra("jobsiteName") ? _extras.getString("jobsiteName") : null;

        // cost code guid and name
        String costCodeGuid = _extras.hasExtra("activityGuid") ? _extras.getString("activityGuid").toUpperCase() : null;
        String costCodeName = _extras.hasExtra("activityName") ? _extras.getString("activityName") : null;

        // add the equipment so we can make a bundle
        List<UUID> equipmentGuids = _extras.hasExtra("equipmentGuids") ? _extras.getGuidList("equipmentGuids") : null;
        // An absent or empty equipment list gives a null bundle.
        Bundle equipmentDictionary = ((equipmentGuids != null) && (equipmentGuids.stream().count() > 0)) ? PocketClockHelper.GetEquipmentBundleWithNames(_context, equipmentGuids) : null;

        // check our clock-in and handle cost code
        if (!_isClockIn) {
            // Clock-out always uses the clock-out cost code with no name, whatever the extras
            // held.
            costCodeGuid = Constants.GUID_CLOCK_OUT;
            costCodeName = null;
        }

        // null name
        jobsiteName = jobsiteGuid == null ? null : jobsiteName;

        // the date time
        Date date;
        // No selected date means the event time is now. A date that fails to parse throws.
        if( selectedDate == null )
        {
            date = new Date();
        }
        else {
            date = DNDataService.convertDateFromString(selectedDate);
        }

        // begin building our storyboard
        Bundle storyboard = new Bundle();
        // Pages are added to this bundle in this order: crew confirmation (crew only, when
        // enabled), then comment (when enabled), then confirmation.
        storyboard.putString("screen", "ClockFor");

        // update the employee list accordingly
        if (crewGuid != null) {
            DataContext dc = new DataContext(_context);
            dc.open();
            // A crew replaces the single employee with its member guids, fetched at this point.
            ArrayList<String> employeeGuids = Group.fetchMemberGuids(dc, 1, crewGuid);
            dc.close();

            storyboard.putStringArrayList("employeeGuids", employeeGuids);
            storyboard.putString("crewGuid", crewGuid);

            // do we need to show our crew confirmation
            if (AppSettings.getShowCrewConfirmation(_context) == 1) {
                // we will utilize the prefill for the current page
                storyboard.putString("groupGuid", crewGuid);

                // pageName, clockingIn
                storyboard.putBoolean("clockingIn", _isClockIn);

                // setup the page
                StoryboardContext.addPage(storyboard, Constants.GUID_STORYBOARD_PAGE_CREW_CONFIRM);
            }

            // set the employee group name
            storyboard.putString("employeeName", employeeCrewName);
        }

        // without a crew, set the single employee
        if (crewGuid == null) {
            storyboard.putString("employeeName", employeeCrewName);
            storyboard.putString("employeeGuid", employeeGuid);
        }

        if( employeeGuid != null )
        {
            LogFile.i("PCFH:Emp:" + employeeGuid);
        }
        else
        {
            LogFile.i("PCFH:Emp:None");
        }

        if( crewGuid != null )
        {
            LogFile.i("PCFH:Crw:" + crewGuid);
        }
        else
        {
            LogFile.i("PCFH:Crw:None");
        }

        // post the parameters
        // tag, dateTime, jobsiteName, jobsiteGuid, activityName, activityGuid, equipments
        storyboard.putString("tag", "clock-event");
        storyboard.putString("clock-for", "true");
        storyboard.putLong("dateTime", date.getTime());
        storyboard.putLong("timeout", (System.currentTimeMillis() + 300000L));
        storyboard.putLong("startTime", System.currentTimeMillis());
        storyboard.putString("jobsiteName", jobsiteName);
        storyboard.putString("jobsiteGuid", jobsiteGuid);
        storyboard.putString("activityName", costCodeName);
        storyboard.putString("activityGuid", costCodeGuid);
        storyboard.putBundle("equipments", equipmentDictionary);

        // store the comment
        if (AppSettings.getAllowGroupClockEventComment(_context) == 1) {
            int commentSetting = AppSettings.getAllowGroupClockEventCommentPrompt(_context);

            // Setting 1 prompts on both clock-in and clock-out, 2 only on clock-in, and 3 only on
            // clock-out. Any other value adds no comment page.
            if ((_isClockIn && (commentSetting == 2)) || ((!_isClockIn && (commentSetting == 3))) || (commentSetting == 1)) {
                // show this page
                StoryboardContext.addPage(storyboard, Constants.GUID_STORYBOARD_PAGE_COMMENT);
            }
        }

        // last of all confirmation
        StoryboardContext.addPage(storyboard, Constants.GUID_STORYBOARD_PAGE_CONFIRMATION);
        storyboard.putString("analyticsFeature", AnalyticsHelper.ANALYTICS_FEATURE_CLOCK_FOR);

        StoryboardContext.showNextPageOrClose(storyboard, _context, _fragment, null, "next");
    }
}
