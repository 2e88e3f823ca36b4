/*
 * Hosts a screen that the .NET bridge in DNBridgeHolder creates, and turns that screen's requests
 * into native Android flows. In onCreate the bridge builds the hosted fragment, which goes into
 * the child frame, and two broadcast receivers are created. onStart registers the receivers and
 * onStop unregisters them. Each "navigation" or "command" broadcast whose viewModelId matches the
 * hosted fragment's view model is sent to onHostedNavigation or onHostedCommand. Those start
 * clock, meal-break, chooser or managed screens, mostly as StoryboardContext pages.
 * onActivityResult reads the returned storyboard context's "screen" value and hands chooser
 * results back to the view model as Extras JSON through the bridge.
 */
package com.taldavel.mobile.dotnet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.taldavel.mobile.common.FragmentContainerActivity;
import com.taldavel.mobile.common.SimpleDialogFragment;
import com.taldavel.mobile.common.TimeCheckFragment;
import com.taldavel.mobile.core.ContentActivity;
import com.taldavel.mobile.datamodel.CostCode;
import com.taldavel.mobile.datamodel.DataContext;
import com.taldavel.mobile.datamodel.EntityViewSettings;
import com.taldavel.mobile.datamodel.Group;
import com.taldavel.mobile.datamodel.Jobsite;
import com.taldavel.mobile.datamodel.KnownEvent;
import com.taldavel.mobile.datamodel.SecurityRole;
import com.taldavel.mobile.mobileforms.StoryboardContext;
import com.taldavel.mobile.persistentstate.AppSettings;
import com.taldavel.mobile.pocketclock.PocketClockDataModelItem;
import com.taldavel.mobile.pocketclock.PocketClockForHelper;
import com.taldavel.mobile.pocketclock.PocketClockHelper;
import com.taldavel.mobile.synchronization.SyncDialogFragment;
import com.taldavel.mobile.synchronization.Synchronizer;
import com.taldavel.mobile.util.AnalyticsHelper;
import com.taldavel.mobile.util.Constants;
import com.taldavel.mobile.util.Extras;
import com.taldavel.mobile.util.HostedActivityHooks;
import com.taldavel.mobile.util.LogFile;
import com.taldavel.mobile.util.Misc;
import com.taldavel.mobilelib.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * The host runs as a child-fragment container and also implements HostedActivityHooks, so back
 * presses go to the hosted view model instead of the activity.
 */
public class DNHostFragment extends Fragment implements HostedActivityHooks {
    /**
     * Keys read from the extras JSON that comes with navigation broadcasts. The stored strings,
     * not the field names, are what the JSON must contain.
     */
    public static String ClockInAnalyticsFeature = "clockInAnalyticsFeature";
    public static String IsCLockInFor = "isClockInFor";
    public static String ClockOutAnalyticsFeature = "clockOutAnalyticsFeature";
    public static String MealBreakAnalyticsFeature = "mealBreakAnalyticsFeature";
    public static final String EnableInsideGeofence = "enableInsideGeofence";
    public static String MultipleEmployee = "multipleEmployee";
    public static String AllowChooseGroup = "allowChooseGroup";
    public static String IsBulkClockOut = "isBulkClockOut";
    public static String ReturnEmployeeDetail = "returnEmployeeDetail";
    public static String TimeCardsEmployeesOnly = "timeCardsOnly";

    /**
     * Keys for the optional jobsite and activity values accepted by presentClockIn. GUID values
     * are upper-cased before they go into the clock-in bundle.
     */
    public static String JobsiteNameArg = "jobsiteName";
    public static String JobsiteGuidArg = "jobsiteGuid";
    public static String ActivityNameArg = "activityName";
    public static String ActivityGuidArg = "activityGuid";

    /**
     * Chooser screen names. They are compared with the "screen" value of navigation broadcasts and
     * of returned storyboard contexts, and they are also sent back to the view model as the name
     * of the dismissed screen.
     */
    public static final String SCREEN_LOCATION_CHOOSER = "LocationChooser";
    public static final String SCREEN_COSTCODE_CHOOSER= "CostCodeChooser";
    public static final String SCREEN_EMPLOYEE_CHOOSER = "EmployeeChooser";
    public static final String SCREEN_EQUIPMENT_CHOOSER = "EquipmentChooser";

    /**
     * Screen names that onHostedNavigation accepts for the "present" action. Most of them go to
     * startManagedScreen or to a dedicated present method.
     */
    public static final String SCREEN_CURRENT_POSITION = "CurrentPosition";
    public static final String SCREEN_CLOCKED_IN_LIST = "ClockedInList";
    public static final String SCREEN_IDENTIFYING = "Identifying";
    public static final String SCREEN_COLLECTING = "Collecting";
    public static final String SCREEN_COLLECTION_DETAIL = "CollectionDetail";
    public static final String SCREEN_SHIFT_DETAILS = "ShiftDetails";
    public static final String SCREEN_APPROVAL_DETAIL = "ApprovalDetail";
    public static final String SCREEN_APPROVAL_SIGNATURE = "ApprovalSignature";

    public static final String SCREEN_HELP = "Help";
    public static final String SCREEN_JOBCLOCK = "JobClock";
    public static final String SCREEN_CLOCK_FOR = "ClockFor";
    public static final String SCREEN_CLOCK_IN = "ClockIn";
    public static final String SCREEN_CLOCK_OUT = "ClockOut";
    public static final String SCREEN_MEALBREAK = "MealBreak";
    public static final String SCREEN_TIMECARD_ADDTIME = "TimeCardAddTime";

    /**
     * Created by the bridge in onCreate and added to the child frame. Its view-model id filters
     * incoming broadcasts, and it is the target of startActivityForResult and of every dismissal
     * callback. It is null before onCreate.
     */
    private Fragment _hostedFragment;
    /**
     * Both receivers are built in onCreate, registered in onStart and unregistered in onStop, so
     * they only receive broadcasts while the fragment is started.
     */
    private BroadcastReceiver _navigationReceiver;
    private BroadcastReceiver _commandReceiver;

    /**
     * Stores the GUIDs under "previouslyChosenGuids" as a nested bundle keyed by the upper-case
     * GUID string, each with an empty name. A null or empty list leaves the context untouched, and
     * duplicate GUIDs collapse to a single key.
     */
    private void SetPreviouslyChosenGuids(Bundle context, List<UUID> guids) {
        if (guids == null || guids.isEmpty()) {
            return;
        }

        Bundle previousGuids = new Bundle();

        //Add a blank name value for each guid.
        for (UUID g : guids) {
            previousGuids.putString(g.toString().toUpperCase(), "");
        }

        context.putBundle("previouslyChosenGuids", previousGuids);
    }

    /**
     * Pairs the i-th GUID with the i-th name. The only caller checks first that both lists have
     * the same size. Names go through String.valueOf, so a null entry is stored as the text
     * "null".
     */
    private void SetPreviouslyChosenGuidsWithNames(Bundle context, List<UUID> guids, List<String> names) {
        if (guids == null || guids.isEmpty()) {
            return;
        }

        Bundle previousGuids = new Bundle();

        for (int i = 0; i <= guids.size() - 1; i++) {
            previousGuids.putString(guids.toArray()[i].toString().toUpperCase(), String.valueOf(names.toArray()[i]));
        }

        context.putBundle("previouslyChosenGuids", previousGuids);
    }

    /**
     * Shows a SyncDialogFragment and hands it to syncNoNetworkCheck only when syncPreCheck passes.
     * The return value tells the caller whether the dialog was started.
     */
    public static boolean beginSync(Fragment frag) {
        if (Synchronizer.syncPreCheck(frag.getActivity())) {
            SyncDialogFragment f = new SyncDialogFragment();
            f.show(frag.getFragmentManager(), "com.taldavel.mobile.core.ContentActivity.SyncDialog");
            Synchronizer.syncNoNetworkCheck(frag.getContext(), f, null);
            return true;
        }
        return false;
    }

    /**
     * Runs a clock-for event for other employees. The IsCLockInFor value selects clock-in (true)
     * or clock-out. Time checks come first, then optional crew-size checks, then the helper runs
     * the event.
     */
    public static void presentClockFor(Fragment frag, String additionalContextString) {
        boolean showPeopleOnly = false;

        Extras additionalContext = new Extras(additionalContextString);
        if (additionalContext.hasExtra(IsCLockInFor)) {
            showPeopleOnly = additionalContext.getBool(IsCLockInFor);
        }

        // Only the presence of the key counts here, so even a false IsBulkClockOut value switches
        // to the bulk clock-out path below.
        boolean ignoreSecurity = additionalContext.hasExtra(IsBulkClockOut);

        // The device clock and time zone checks apply in both directions. The clock-in time check
        // applies only when clocking in. Any failed check ends the flow with nothing performed.
        if (!TimeCheckFragment.deviceClockOkay(frag.getActivity())) {
            return;
        }
        if (!TimeCheckFragment.timeZoneOkay(frag.getActivity(), frag.getActivity())) {
            return;
        }
        if (showPeopleOnly && !TimeCheckFragment.clockInTimeOkay(frag.getActivity(), frag.getActivity())) {
            return;
        }

        String crewGuid = null;
        if (additionalContext.hasExtra("crewGuid")) {
            // Upper-cased so the GUID matches the form used by fetchEntityWithGuid below.
            crewGuid = additionalContext.getString("crewGuid").toUpperCase();
        }

        // The helper is built before the crew checks because the warning dialog receives this same
        // instance. When no dialog is needed, the helper runs the event directly.
        PocketClockForHelper helper = new PocketClockForHelper(showPeopleOnly, additionalContext, frag, frag.getActivity());
        if (crewGuid != null) {
            // Crew size is only checked when the crew-confirmation setting is 0. The data context
            // is closed as soon as the group is loaded, so only the member count is used after
            // that.
            if (AppSettings.getShowCrewConfirmation(frag.getActivity()) == 0) {
                DataContext dc = new DataContext(frag.getActivity());
                dc.open();
                Group crew = (Group) dc.fetchEntityWithGuid("Group", crewGuid);
                dc.close();
                int size = crew.getMemberGuids().size();

                int crewSizeLimit = AppSettings.getCrewSizeLimit(frag.getActivity());
                // A limit of 0 or less turns this check off. With a limit of 20, a 25-member crew
                // gets the message and nothing is performed.
                if (crewSizeLimit > 0 && size > crewSizeLimit) {
                    Misc.showMessage(frag.getActivity(), DNBridgeHolder.getBridge().localize("Crews may not be over {0} employees", String.valueOf(crewSizeLimit)));
                    return;
                }
                int crewSizeWarning = AppSettings.getCrewSizeWarning(frag.getActivity());
                // The warning comes after the hard limit. With a warning of 10 and a limit of 20,
                // a 15-member crew gets the confirmation dialog and this method returns. An
                // 8-member crew falls through and the event runs at once.
                if (crewSizeWarning > 0 && size > crewSizeWarning) {
                    SimpleDialogFragment sdf = SimpleDialogFragment.newInstance(helper,
                            (showPeopleOnly ? DNBridgeHolder.getBridge().localize("Are you sure you want to clock in a crew with {0} employees?", String.valueOf(size)) : DNBridgeHolder.getBridge().localize("Are you sure you want to clock out a crew with {0} employees?", String.valueOf(size))),
                            "Continue", "Cancel");
                    sdf.show(frag.getFragmentManager(), "clockFor-ConfirmSize");
                    return;
                }
            }
        }

        if (ignoreSecurity) {
            helper.performBulkClockOutEvent();
        } else {
            helper.performEvent();
        }
    }

    /**
     * Uses the fragment's own context as the activity context for the clock-in flow.
     */
    public static void presentClockIn(Fragment frag, String additionalContextString) {
        continueClockIn(frag.getContext(), frag, additionalContextString);
    }

    /**
     * Builds the "ClockIn" storyboard bundle from whichever optional jobsite, activity and
     * geofence values are present. It then calls performClockEvent with true, which
     * presentClockOut passes as false.
     */
    private static void continueClockIn(Context activityContext, Fragment frag, String additionalContextString) {
        Extras additionalContext = new Extras(additionalContextString);

        Bundle context = new Bundle();
        context.putString("screen", "ClockIn");

        if (additionalContext.hasExtra(JobsiteNameArg)) {
            context.putString("jobsiteName", additionalContext.getString(JobsiteNameArg));
        }
        if (additionalContext.hasExtra(JobsiteGuidArg)) {
            context.putString("jobsiteGuid", additionalContext.getString(JobsiteGuidArg).toUpperCase());
        }
        if (additionalContext.hasExtra(ActivityNameArg)) {
            context.putString("activityName", additionalContext.getString(ActivityNameArg));
        }
        if (additionalContext.hasExtra(ActivityGuidArg)) {
            context.putString("activityGuid", additionalContext.getString(ActivityGuidArg).toUpperCase());
        }
        if (additionalContext.hasExtra(EnableInsideGeofence)) {
            context.putBoolean("enableInsideGeofence", additionalContext.getBool(EnableInsideGeofence));
        }

        PocketClockHelper.performClockEvent(true, activityContext, frag, context, additionalContext.getString(ClockInAnalyticsFeature));
    }

    /**
     * The fragment class name is built from the screen name, so "Collecting" becomes
     * "mobile.androidos.views.CollectingFragment". The extras JSON is passed on unparsed. The
     * activity is started through the hosted fragment with request code 0, not through this host.
     */
    private void startManagedScreen(String screen, String arg) {
        Intent intent = ContentActivity.modalIntentForDeviceSize(getContext());
        intent.putExtra("fragmentClassName", "mobile.androidos.views." + screen + "Fragment");
        intent.putExtra("extras", arg);
        _hostedFragment.startActivityForResult(intent, 0);
    }

    /**
     * Runs after any clock-in, clock-out or meal-break storyboard returns. The employee is logged
     * out automatically only when the auto-logout setting is 1 and the role lacks the Manage
     * option. The analytics event and log entry are written before the logout. The cast requires
     * the host activity to be a ContentActivity.
     */
    protected void clockInOutDismissed() {
        if (AppSettings.getAutoLogout(getContext()) == 1 && !SecurityRole.hasSecurityOption(SecurityRole.SecurityOptionManage, getContext())) {
            AnalyticsHelper.custom(getContext(), AnalyticsHelper.ANALYTICS_FEATURE_SIGN_IN, AnalyticsHelper.ANALYTICS_PROPERTY_SIGN_OUT, AnalyticsHelper.ANALYTICS_VALUE_AUTOMATIC);
            LogFile.i("LO:A");
            ((ContentActivity) getActivity()).logoutEmployee();
        }
    }

    /**
     * Turns a bundle keyed by id with name values into two parallel lists stored under the given
     * keys. One loop fills both lists, so index i of the ids always matches index i of the names.
     * An empty bundle gives two empty lists.
     */
    public static Extras entityBundleToExtras(Bundle valueBundle, String idName, String nameName) {
        Extras dataExtras = new Extras();
        ArrayList<String> ids = new ArrayList<>();
        ArrayList<String> names = new ArrayList<>();

        Set<String> keys = valueBundle.keySet();
        for (String key : keys) {
            ids.add(key);
            names.add(valueBundle.getString(key));
        }

        dataExtras.putGuidsAsStrings(idName, ids);
        dataExtras.putStringList(nameName, names);
        return dataExtras;
    }

    /**
     * Nothing goes back to the view model unless both the GUID and the name are present. The
     * result keys are renamed to "locationId" and "locationName" for the view model.
     */
    protected void locationChooserDismissed(Bundle result) {
        if (result.getString("jobsiteGuid") == null || result.getString("jobsiteName") == null) {
            return;
        }

        String jobsiteGuid = result.getString("jobsiteGuid");
        String jobsiteName = result.getString("jobsiteName");

        Extras dataExtras = new Extras();
        dataExtras.putGuid("locationId", jobsiteGuid);
        dataExtras.putString("locationName", jobsiteName);

        viewModelScreenDismissed(_hostedFragment, "LocationChooser", dataExtras.toJson());
    }

    /**
     * Cost-code choices come back under the activity keys and are renamed to "costCodeId" and
     * "costCodeName". A missing GUID or name sends nothing.
     */
    protected void costCodeChooserDismissed(Bundle result) {
        String costCodeGuid = result.getString("activityGuid");
        String costCodeName = result.getString("activityName");

        if (costCodeGuid == null || costCodeName == null) {
            return;
        }

        Extras dataExtras = new Extras();
        dataExtras.putGuid("costCodeId", costCodeGuid);
        dataExtras.putString("costCodeName", costCodeName);

        viewModelScreenDismissed(_hostedFragment, "CostCodeChooser", dataExtras.toJson());
    }

    /**
     * Three result shapes are checked in this order: a chosen group's members (with crewId and
     * crewName added), a multi-select "employees" bundle, and a single GUID and name. Every shape
     * reaches the view model as employeeIds/employeeNames lists. If none is present, nothing is
     * sent.
     */
    protected void employeeChooserDismissed(Bundle result) {
        if (result.getBundle("groupMembers") != null) {
            Extras dataExtras = entityBundleToExtras(result.getBundle("groupMembers"), "employeeIds", "employeeNames");
            dataExtras.putGuid("crewId", result.getString("groupGuid"));
            dataExtras.putString("crewName", result.getString("groupName"));
            viewModelScreenDismissed(_hostedFragment, "EmployeeChooser", dataExtras.toJson());
        } else if (result.getBundle("employees") != null) {
            Extras data = entityBundleToExtras(result.getBundle("employees"), "employeeIds", "employeeNames");
            viewModelScreenDismissed(_hostedFragment, "EmployeeChooser", data.toJson());
        } else if (result.getString("employeeGuid") != null && result.getString("employeeName") != null) {
            String employeeGuid = result.getString("employeeGuid");
            String employeeName = result.getString("employeeName");
            ArrayList<String> employeeIds = new ArrayList<>();
            ArrayList<String> employeeNames = new ArrayList<>();

            employeeIds.add(employeeGuid);
            employeeNames.add(employeeName);

            Extras dataExtras = new Extras();
            dataExtras.putGuidsAsStrings("employeeIds", employeeIds);
            dataExtras.putStringList("employeeNames", employeeNames);

            viewModelScreenDismissed(_hostedFragment, "EmployeeChooser", dataExtras.toJson());
        }
    }

    /**
     * Only a result with an "equipments" bundle is forwarded, as equipmentGuids/equipmentNames
     * lists.
     */
    protected void equipmentChooserDismissed(Bundle result) {
        Bundle equipments = result.getBundle("equipments");
        if (equipments != null) {
            Extras data = entityBundleToExtras(equipments, "equipmentGuids", "equipmentNames");
            viewModelScreenDismissed(_hostedFragment, "EquipmentChooser", data.toJson());
        }
    }

    /**
     * Protected, so a subclass can intercept or change what every chooser handler sends back to
     * the view model.
     */
    protected void viewModelScreenDismissed(Fragment frag, String screen, String extrasJson) {
        invokeViewModelScreenDismissed(frag, screen, extrasJson);
    }

    /**
     * Thin static wrappers over the bridge. The view model tied to the given fragment receives the
     * screen name and the result JSON.
     */
    private static void invokeViewModelScreenDismissed(Fragment frag, String screen, String extrasJson) {
        DNBridgeHolder.getBridge().invokeViewModelScreenDismissed(frag, screen, extrasJson);
    }

    private static void viewModelBackPressed(Fragment frag) {
        DNBridgeHolder.getBridge().viewModelBackPressed(frag);
    }

    /**
     * Returns the id that both broadcast receivers compare against each broadcast's viewModelId.
     */
    private static String viewModelGetId(Fragment frag) {
        return DNBridgeHolder.getBridge().viewModelGetId(frag);
    }

    /**
     * Shown as a bridge-rendered component at the "/currentposition" route instead of a native
     * fragment.
     */
    private void presentCurrentPosition() {
        DNBridgeHolder.getBridge().presentBlazorComponent("/currentposition", getActivity());
    }

    /**
     * Started with startActivity, not for a result, so onActivityResult never sees this screen.
     */
    private void presentClockedInList() {
        Intent intent = new Intent(getContext(), FragmentContainerActivity.class);
        intent.putExtra("fragmentClassName", "com.taldavel.mobile.pocketclock.WhosHereNowFragment");
        startActivity(intent);
    }

    /**
     * Same bundle shape as clock-in but with screen "ClockOut", and only the geofence flag is
     * copied. The false argument selects clock-out in performClockEvent.
     */
    private void presentClockOut(String extrasJson) {
        Extras extras = new Extras(extrasJson);
        String clockOutAnalyticsFeature = extras.getString(ClockOutAnalyticsFeature);

        Bundle context = new Bundle();
        context.putString("screen", "ClockOut");
        if (extras.hasExtra(EnableInsideGeofence)) {
            context.putBoolean("enableInsideGeofence", extras.getBool(EnableInsideGeofence));
        }

        PocketClockHelper.performClockEvent(false, getContext(), this, context, clockOutAnalyticsFeature);
    }

    /**
     * Builds a meal-break storyboard. A meal-break activity GUID in the extras starts a break, and
     * anything else ends one. For clock-for cases, jobsite and cost code are filled in from each
     * employee's most recent meal-break event, lookups are done, and pages are queued before the
     * first is shown.
     */
    private void presentMealBreak(String extrasJson) {
        Extras extras = new Extras(extrasJson);
        String mealBreakAnalyticsFeature = extras.getString(MealBreakAnalyticsFeature);

        Bundle context = new Bundle();
        context.putString("screen", "MealBreak");

        // Without a selectedDate the break is stamped with the current time. Otherwise the date
        // string is parsed by DNDataService.
        if (!extras.hasExtra("selectedDate")) {
            context.putLong("dateTime", new java.util.Date().getTime());
        } else {
            context.putLong("dateTime", DNDataService.convertDateFromString(extras.getString("selectedDate")).getTime());
        }

        if (extras.hasExtra("isEndingMealBreak")) {
            // Only a marker string here. In the ending branch below, the same key is replaced by a
            // boolean true.
            context.putString("isEndingMealBreak", "");
        }
        if (extras.hasExtra("mealBreakScheduledEndTime")) {
            context.putString("mealBreakScheduledEndTime",
                    extras.getString("mealBreakScheduledEndTime"));
        }

        context.putString("analyticsFeature", mealBreakAnalyticsFeature);
        context.putString("tag", "clock-event");
        context.putBoolean("stickyGroups", true);

        //Five minute timeout from now.
        context.putLong("timeout", System.currentTimeMillis() + (300 * 1000L));
        context.putLong("startTime", System.currentTimeMillis());

        // The data context stays open for all KnownEvent, CostCode and Jobsite lookups below and
        // is closed only after them. No early return may be added between here and the close.
        DataContext dc = new DataContext(getActivity());
        dc.open();

        //Add employees
        if (extras.hasExtra("employeeGuids")) {
            List<String> employees = extras.getStringList("employeeGuids");

            String employeeName = "";
            // The given name is used only for exactly one GUID that comes with an employeeName.
            // Otherwise the label is a count, so three GUIDs show "Employees (3)", and one GUID
            // without a name shows "Employees (1)".
            if (employees.stream().count() == 1 && extras.hasExtra("employeeName")) {
                //SINGLE Employee:
                employeeName = extras.getString("employeeName");
            } else {
                //MULTI Employee:
                employeeName = DNBridgeHolder.getBridge().localize("Employees") + " (" + employees.stream().count() + ")";
            }

            context.putStringArrayList("employeeGuids", new ArrayList<>(employees));
            context.putString("employeeName", employeeName);
        } else {
            //SINGLE Employee:
            String employeeGuid = AppSettings.getEmployeeGuid(getContext());
            String employeeName = AppSettings.getEmployeeName(getContext());
            if (extras.hasExtra("employeeGuid")) {
                employeeGuid = extras.getString("employeeGuid");
                employeeName = extras.getString("employeeName");
            }

            context.putString("employeeGuid", employeeGuid);
            context.putString("employeeName", employeeName);
        }

        String costCodeGuid = null;
        if (extras.hasExtra("activityGuid")) {
            costCodeGuid = extras.getString("activityGuid");
        }

        String jobsiteGuid = null;
        if (extras.hasExtra("jobsiteGuid")) {
            jobsiteGuid = extras.getString("jobsiteGuid");
        }

        List<UUID> equipmentGuids = null;
        if (extras.hasExtra("equipmentGuids")) {
            equipmentGuids = extras.getGuidList("equipmentGuids");
        }

        Bundle equipments = null;
        // The equipment bundle with names is built only for a non-empty GUID list. It is attached
        // to the context near the end of the method.
        if (equipmentGuids != null && equipmentGuids.stream().count() > 0) {
            equipments = PocketClockHelper.GetEquipmentBundleWithNames(getContext(), equipmentGuids);
        }

        // Stays true only when the activity GUID matches the meal-break cost code, ignoring case.
        // A missing or different activity GUID takes the ending branch.
        boolean isStartingMealBreak = true;

        if (costCodeGuid != null && costCodeGuid.equalsIgnoreCase(Constants.GUID_COST_CODE_MEAL_BREAK)) {
            //Start a meal break with existing: location, employee

            context.putString("activityGuid", costCodeGuid);
            context.putString("activityName", DNBridgeHolder.getBridge().localize("Meal Break"));

            //Multi-Employee, Prepare Crew Information
            if (jobsiteGuid == null && extras.hasExtra("employeeGuids")) {
                List<String> employees = extras.getStringList("employeeGuids");

                //With the Last Known Meal Break Event:  get the jobsite
                ArrayList<PocketClockDataModelItem> knownEvents = new ArrayList<>();
                String modLastKnownJobsiteGuid = null;
                String modJobsiteName = "";
                // multipleJobsites stays true only while every found event shares one jobsite, and
                // becomes false once two consecutive found events differ. The count rises at each
                // such change, not per distinct jobsite: jobsites A, B, A give a count of 3 and
                // "Locations (3)", while A, A, A keep the flag true with jobsite A.
                Boolean multipleJobsites = true;
                int multipleJobsiteCount = 1;

                for (String employee : employees) {
                    KnownEvent event = KnownEvent.getMostRecentEvent(dc, employee, Constants.GUID_COST_CODE_MEAL_BREAK);
                    if (event != null) {
                        PocketClockDataModelItem sdm = new PocketClockDataModelItem();
                        sdm.setEmployeeGuid(event.getEmployeeGuid());
                        sdm.setJobsiteGuid(event.getJobsiteGuid());
                        sdm.setCostCodeGuid(Constants.GUID_COST_CODE_MEAL_BREAK);
                        knownEvents.add(sdm);

                        if (modLastKnownJobsiteGuid != null && !modLastKnownJobsiteGuid.equals(event.getJobsiteGuid())) {
                            multipleJobsites = false;
                            multipleJobsiteCount++;
                        }

                        modLastKnownJobsiteGuid = event.getJobsiteGuid();
                    } else {
                        LogFile.e("DNHF:presentMealBreak:PastEventNotFound:" + employee);
                    }
                }

                // If no event was found at all, the last-known GUID is null, so jobsiteGuid stays
                // null and the jobsite page is added further down.
                if (multipleJobsites) {
                    jobsiteGuid = modLastKnownJobsiteGuid;
                } else {
                    //Don't eagerly assign jobsite when items differ
                    context.putString("jobsiteGuid", "");
                    modJobsiteName = DNBridgeHolder.getBridge().localize("Locations") + " (" + multipleJobsiteCount + ")";
                    context.putString("jobsiteName", modJobsiteName);
                }

                // The per-employee event list is attached so each employee's own jobsite and cost
                // code stay available even when the summary shows only a count.
                context.putSerializable("knownEventsToCreate", knownEvents);
            }
        } else {
            //Finish a meal break with existing: location, employees, and cost code.

            context.putBoolean("isEndingMealBreak", true);

            // Past events are looked up only when the extras contain the IsClockFor key. Otherwise
            // jobsite and cost code come only from the extras.
            if (extras.hasExtra("IsClockFor")) {
                List<String> employees = new ArrayList<>();

                if (extras.hasExtra("employeeGuids")) {
                    //Multi-Employee
                    employees.addAll(extras.getStringList("employeeGuids"));
                } else {
                    //Single Employee
                    employees.add(extras.getString("employeeGuid"));
                }

                //With the Last Known Meal Break Event:  get 1) jobsite, 2) cost code

                ArrayList<PocketClockDataModelItem> knownEvents = new ArrayList<>();
                String modLastKnownJobsiteGuid = null;
                String modLastKnownCostCodeGuid = null;
                String modJobsiteName = "";
                String modCostCodeName = "";
                // Same scan as the start branch, applied to jobsite and cost code separately. Each
                // count rises when consecutive found events differ, so cost codes X, X, Y give
                // "Cost codes (2)" and an empty activity GUID.
                Boolean multipleJobsites = true;
                Boolean multipleCostCodes = true;
                int multipleJobsiteCount = 1;
                int multipleCostCodeCount = 1;

                for (String employee : employees) {
                    KnownEvent event = KnownEvent.getMostRecentEvent(dc, employee, Constants.GUID_COST_CODE_MEAL_BREAK);
                    if (event != null) {
                        PocketClockDataModelItem sdm = new PocketClockDataModelItem();
                        sdm.setEmployeeGuid(event.getEmployeeGuid());
                        sdm.setJobsiteGuid(event.getJobsiteGuid());
                        sdm.setCostCodeGuid(event.getCostCodeGuid());
                        knownEvents.add(sdm);

                        if (modLastKnownJobsiteGuid != null && !modLastKnownJobsiteGuid.equals(event.getJobsiteGuid())) {
                            multipleJobsites = false;
                            multipleJobsiteCount++;
                        }

                        if (modLastKnownCostCodeGuid != null && !modLastKnownCostCodeGuid.equals(event.getCostCodeGuid())) {
                            multipleCostCodes = false;
                            multipleCostCodeCount++;
                        }

                        modLastKnownJobsiteGuid = event.getJobsiteGuid();
                        modLastKnownCostCodeGuid = event.getCostCodeGuid();
                    } else {
                        LogFile.e("DNHF:presentMealBreak:PastEventNotFound:" + employee);
                    }
                }

                if (multipleJobsites) {
                    jobsiteGuid = modLastKnownJobsiteGuid;
                } else {
                    context.putString("jobsiteGuid", "");
                    modJobsiteName = DNBridgeHolder.getBridge().localize("Locations") + " (" + multipleJobsiteCount + ")";
                    context.putString("jobsiteName", modJobsiteName);
                }
                if (multipleCostCodes) {
                    costCodeGuid = modLastKnownCostCodeGuid;
                } else {
                    // An empty string keeps the cost-code page from being added, while the label
                    // shows how many changes were seen.
                    context.putString("activityGuid", "");
                    modCostCodeName = DNBridgeHolder.getBridge().localize("Cost codes") + " (" + multipleCostCodeCount + ")";
                    context.putString("activityName", modCostCodeName);
                }

                context.putSerializable("knownEventsToCreate", knownEvents);
            }

            isStartingMealBreak = false;
        }

        // A GUID still set here, whether from the extras or from the event scan, replaces the name
        // written above with the cost code's description, formatted with view settings 3. When the
        // lookup fails, the earlier context values stay.
        if (costCodeGuid != null) {
            CostCode cc = CostCode.fetchWithGuid(dc, costCodeGuid);
            if (cc != null) {
                EntityViewSettings viewSettings = AppSettings.getEntityViewSettings(getContext(), 3);
                String ccDescription = cc.getDescription(viewSettings);

                context.putString("activityGuid", costCodeGuid);
                context.putString("activityName", ccDescription);
            }
        }

        // Same replacement for the jobsite, using view settings 2. An empty-string jobsite from a
        // mixed scan never reaches this lookup, because jobsiteGuid itself stays null in that
        // case.
        if (jobsiteGuid != null) {
            Jobsite js = Jobsite.fetchWithGuid(dc, jobsiteGuid);
            if (js != null) {
                EntityViewSettings viewSettings = AppSettings.getEntityViewSettings(getContext(), 2);
                String jobsiteDescription = js.getDescription(viewSettings);

                context.putString("jobsiteGuid", jobsiteGuid);
                context.putString("jobsiteName", jobsiteDescription);
            }
        }

        if (equipments != null) {
            context.putBundle("equipments", equipments);
        }

        // Closed before the pages are queued. Everything after this point works only on the
        // context bundle and on security options.
        dc.close();

        //STORYBOARD PAGERS: start

        //PRE PAGES: time, warning

        if ((isStartingMealBreak && SecurityRole.hasSecurityOption(SecurityRole.SecurityOptionNetworkTimeClockInRestrict, getContext()))
                || (!isStartingMealBreak && SecurityRole.hasSecurityOption(SecurityRole.SecurityOptionNetworkTimeClockOutRestrict, getContext()))
                ) {
            StoryboardContext.addPage(context, Constants.GUID_STORYBOARD_PAGE_NETWORK_TIME_RESTRICTION_PRE, "validNetworkTime");
        }
        // The warning page needs the key to be present and its value to be true.
        if (extras.hasExtra("showMealBreakWarning") && extras.getBool("showMealBreakWarning")) {
            StoryboardContext.addPage(context, Constants.GUID_STORYBOARD_PAGE_MEALBREAK_WARNING);
        }

        //DATA PAGES: gather data

        if (context.getString("jobsiteGuid") == null) {
            StoryboardContext.addPage(context, Constants.GUID_STORYBOARD_PAGE_JOBSITE);
        }
        if (context.getString("activityGuid") == null) {
            StoryboardContext.addPage(context, Constants.GUID_STORYBOARD_PAGE_COST_CODE);
        }
        // Equipment is asked for only when a break ends, none was passed in, and the use-equipment
        // setting is 1.
        if (context.getBundle("equipments") == null && !isStartingMealBreak && AppSettings.getUseEquipment(getContext()) == 1) {
            StoryboardContext.addPage(context, Constants.GUID_STORYBOARD_PAGE_EQUIPMENT);
            context.putBoolean("multipleEquipment", true);
        }

        //POST PAGES: time, confirm

        if ((isStartingMealBreak && SecurityRole.hasSecurityOption(SecurityRole.SecurityOptionNetworkTimeClockInRestrict, getContext()))
                || (!isStartingMealBreak && SecurityRole.hasSecurityOption(SecurityRole.SecurityOptionNetworkTimeClockOutRestrict, getContext()))
                ) {
            StoryboardContext.addPage(context, Constants.GUID_STORYBOARD_PAGE_NETWORK_TIME_RESTRICTION_POST, "validNetworkTime");
        } else {
            if ((isStartingMealBreak && (SecurityRole.hasSecurityOption(SecurityRole.SecurityOptionNetworkTimeClockInWarn, getContext())
                    || SecurityRole.hasSecurityOption(SecurityRole.SecurityOptionNetworkTimeClockInComment, getContext())))
                    || (!isStartingMealBreak && (SecurityRole.hasSecurityOption(SecurityRole.SecurityOptionNetworkTimeClockOutWarn, getContext())
                    || SecurityRole.hasSecurityOption(SecurityRole.SecurityOptionNetworkTimeClockOutComment, getContext())))
                    ) {
                StoryboardContext.addPage(context, Constants.GUID_STORYBOARD_PAGE_NETWORK_TIME_WARNING, "validNetworkTime");
            }
        }

        // Confirmation is always queued last. An ending break for a restricted role with nothing
        // known and equipment on runs: restriction pre page, jobsite, cost code, equipment,
        // restriction post page, confirmation.
        StoryboardContext.addPage(context, Constants.GUID_STORYBOARD_PAGE_CONFIRMATION);

        StoryboardContext.showNextPageOrClose(context, getContext(), this, null, "next");
    }

    /**
     * A one-page storyboard. onActivityResult dispatches on the same "LocationChooser" screen
     * string and sends the choice to locationChooserDismissed.
     */
    private void showJobsiteChooser(String extrasJson) {
        Bundle context = new Bundle();

        Extras extras = new Extras(extrasJson);
        if (extras.hasExtra("showEmployeeDefault")) {
            context.putBoolean("showEmployeeDefault", extras.getBool("showEmployeeDefault"));
        }

        context.putString("screen", "LocationChooser");

        StoryboardContext.addPage(context, Constants.GUID_STORYBOARD_PAGE_JOBSITE);

        StoryboardContext.showNextPageOrClose(context, getContext(), this, null, "next");
    }

    /**
     * A one-page cost-code storyboard. The optional curtainJobsiteGuid and showEmployeeDefault
     * values are copied only when present.
     */
    private void showCostCodeChooser(String extrasJson) {
        Bundle context = new Bundle();

        Extras extras = new Extras(extrasJson);
        if (extras.hasExtra("curtainJobsiteGuid")) {
            context.putString("curtainJobsiteGuid", extras.getString("curtainJobsiteGuid"));
        }
        if (extras.hasExtra("showEmployeeDefault")) {
            context.putBoolean("showEmployeeDefault", extras.getBool("showEmployeeDefault"));
        }

        context.putString("screen", "CostCodeChooser");

        StoryboardContext.addPage(context, Constants.GUID_STORYBOARD_PAGE_COST_CODE);
        context.putBoolean("stickyGroups", true);

        StoryboardContext.showNextPageOrClose(context, getContext(), this, null, "next");
    }

    private void showEquipmentChooser(String extrasJson) {
        Bundle context = new Bundle();

        Extras extras = new Extras(extrasJson);

        context.putString("screen", "EquipmentChooser");

        StoryboardContext.addPage(context, Constants.GUID_STORYBOARD_PAGE_EQUIPMENT);
        context.putBoolean("stickyGroups", true);
        context.putBoolean("multipleEquipment", true);

        // Either list may be null when the extras lack it. Names are used only when both lists
        // exist and their sizes match: 2 GUIDs with 2 names go in named, and 2 GUIDs with 1 name
        // go in with blank names.
        List<UUID> guids = extras.getGuidLists().get("SelectedGuids");
        List<String> names = extras.getStringLists().get("SelectedNames");

        if (guids != null && names != null && (guids.size() == names.size())) {
            SetPreviouslyChosenGuidsWithNames(context, guids, names);
        } else if (guids != null) {
            SetPreviouslyChosenGuids(context, guids);
        }

        StoryboardContext.showNextPageOrClose(context, getContext(), this, null, "next");
    }

    /**
     * The shared PinBypass flag is set before the job-clock reader content is shown.
     */
    private void showJobClock() {
        AppSettings.PinBypass = true;
        ((ContentActivity) getActivity()).showContent("jobclockreader", false);
    }

    /**
     * Help is rendered by the bridge at the "/help" route.
     */
    private void showHelp() {
        DNBridgeHolder.getBridge().presentBlazorComponent("/help", getActivity());
    }

    /**
     * Instance wrappers that pass this host as the fragment to the static clock flows.
     */
    private void presentClockFor(String extrasJson) {
        DNHostFragment.presentClockFor(this, extrasJson);
    }

    private void presentClockIn(String extrasJson) {
        DNHostFragment.presentClockIn(this, extrasJson);
    }

    /**
     * Each of the four chooser flags defaults to false unless its key is present in the extras.
     * The entity page is limited to the "employee" type.
     */
    private void presentEmployeeChooser(String extrasJson) {
        Extras extras = new Extras(extrasJson);

        boolean returnEmployeeDetail = false;
        boolean multipleEmployee = false;
        boolean allowChooseGroup = false;
        boolean timeCardsEmployeesOnly = false;

        if (extras.hasExtra(ReturnEmployeeDetail)) {
            returnEmployeeDetail = extras.getBool(ReturnEmployeeDetail);
        }
        if (extras.hasExtra(MultipleEmployee)) {
            multipleEmployee = extras.getBool(MultipleEmployee);
        }
        if (extras.hasExtra(AllowChooseGroup)) {
            allowChooseGroup = extras.getBool(AllowChooseGroup);
        }
        if (extras.hasExtra(TimeCardsEmployeesOnly)) {
            timeCardsEmployeesOnly = extras.getBool(TimeCardsEmployeesOnly);
        }

        Bundle context = new Bundle();
        context.putString("screen", "EmployeeChooser");

        StoryboardContext.addPage(context, Constants.GUID_STORYBOARD_PAGE_ENTITY);

        context.putString("restrictedTypes", "employee");
        context.putBoolean("stickyGroups", true);
        context.putString("title", "Employees");
        context.putBoolean("returnEmployeeDetail", returnEmployeeDetail);
        context.putBoolean("multipleEmployee", multipleEmployee);
        context.putBoolean("allowChooseGroup", allowChooseGroup);
        context.putBoolean("timeCardsOnly", timeCardsEmployeesOnly);

        // Previously chosen employees are passed with blank names. A missing list leaves the
        // context as it is.
        List<UUID> guids = extras.getGuidLists().get("SelectedGuids");
        SetPreviouslyChosenGuids(context, guids);

        StoryboardContext.showNextPageOrClose(context, getContext(), this, null, "next");
    }

// LIFECYCLE

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The instance is retained so the hosted fragment and receivers live through configuration
        // changes.
        super.onCreate(savedInstanceState);

        setRetainInstance(true);

        String hostedFragmentClassName = getHostedClassName();
        // A missing class name is only logged. createScreen is still called with null.
        if (hostedFragmentClassName == null) {
            LogFile.e("DNHF:Fragment class name not specified");
        }

        _hostedFragment = DNBridgeHolder.getBridge().createScreen(hostedFragmentClassName, this);
        Bundle hostedArguments = new Bundle();
        if (getArguments() != null) {
            // The host's flags are renamed with a "baseFragment." prefix for the hosted fragment.
            // getBoolean gives false when a flag is absent, and extras is copied only when
            // present.
            hostedArguments.putBoolean("baseFragment.retainViewModel", getArguments().getBoolean("retainViewModel"));
            hostedArguments.putBoolean("baseFragment.delayInitialUpdateUntilVisible", getArguments().getBoolean("delayInitialUpdateUntilVisible"));
            if (getArguments().get("extras") != null) {
                hostedArguments.putString("extras", getArguments().getString("extras"));
            }
        }
        _hostedFragment.setArguments(hostedArguments);
        // Copies the menu visibility already set on the host. setMenuVisibility keeps them in step
        // afterwards.
        _hostedFragment.setMenuVisibility(isMenuVisible());

        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        // The hosted fragment goes into R.id.frame, which exists only once onCreateView has
        // inflated common_frame.
        ft.add(R.id.frame, _hostedFragment);
        ft.commit();

        _navigationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String viewModelId = intent.getStringExtra("viewModelId");

                String action = intent.getStringExtra("action");
                String screen = intent.getStringExtra("screen");
                String extras = intent.getStringExtra("extras");

                // Broadcasts for another view model are ignored, so several hosts in one activity
                // each react only to their own hosted screen.
                if (!viewModelId.equals(viewModelGetId(_hostedFragment))) {
                    LogFile.d("DNHF:Nav:IgnoringFrom:" + viewModelId);
                    return;
                }
                onHostedNavigation(action, viewModelId, screen, extras);
            }
        };

        _commandReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String viewModelId = intent.getStringExtra("viewModelId");
                if (!viewModelId.equals(viewModelGetId(_hostedFragment))) {
                    LogFile.d("DNHF:Cmd:IgnoringFrom:" + viewModelId);
                    return;
                }
                onHostedCommand(intent);
            }
        };

        // If a sync is already running, a new dialog is shown and set as the synchronizer's status
        // delegate.
        Synchronizer s = Synchronizer.ActiveInstance;
        if (s != null) {
            SyncDialogFragment f = new SyncDialogFragment();
            f.show(getFragmentManager(), null);
            s.setStatusDelegate(f);
        }
    }

    /**
     * Inflates common_frame, which provides the R.id.frame container used in onCreate.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setRetainInstance(true);
        return inflater.inflate(R.layout.common_frame, container, false);
    }

    @Override
    public void setMenuVisibility(boolean visible) {
        super.setMenuVisibility(visible);

        // Null until onCreate has created the hosted fragment. Until then only the host's own
        // visibility changes.
        if (_hostedFragment != null) {
            _hostedFragment.setMenuVisibility(visible);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Results without a storyboard context or without its "screen" value are ignored.
        if (intent == null || intent.getBundleExtra("storyboardContext") == null) {
            return;
        }
        Bundle storyboardContext = intent.getBundleExtra("storyboardContext");
        if (storyboardContext == null) {
            return;
        }
        if (storyboardContext.getString("screen") == null) {
            return;
        }

        Bundle context = intent.getExtras().getBundle("storyboardContext");
        String screen = context.getString("screen");

        // Chooser screens send their result to the view model. The three clock screens share only
        // the auto-logout check, and any other screen is ignored.
        if (screen.equals(SCREEN_EMPLOYEE_CHOOSER)) {
            employeeChooserDismissed(context);
        } else if (screen.equals(SCREEN_LOCATION_CHOOSER)) {
            locationChooserDismissed(context);
        } else if (screen.equals(SCREEN_COSTCODE_CHOOSER)) {
            costCodeChooserDismissed(context);
        } else if (screen.equals(SCREEN_EQUIPMENT_CHOOSER)){
            equipmentChooserDismissed(context);
        } else if (screen.equals(SCREEN_CLOCK_IN) || screen.equals(SCREEN_CLOCK_OUT) || screen.equals(SCREEN_MEALBREAK)) {
            clockInOutDismissed();
        }
    }

// NAVIGATION AND ACTION HOOKS

    @Override
    public boolean onBackButton() {
        // Always returns true after passing the press to the view model.
        viewModelBackPressed(_hostedFragment);
        return true;
    }

    protected boolean onHostedCommand(Intent arg) {
        // "sync" is the only command handled. Any other action returns false.
        String action = arg.getStringExtra("action");
        LogFile.d("DNHF:Cmd:action=" + action);
        switch (action) {
            case "sync":
                beginSync(this);
                return true;
            default:
                return false;
        }
    }

    protected boolean onHostedNavigation(String action, String viewModelId, String screen, String extrasJson) {
        LogFile.d("DNHF:Nav:action=" + action + ",screen=" + screen);
        // "present" is the only action handled. It returns true for a known screen and false for
        // an unknown screen or any other action.
        switch (action) {
            case "present":
                if (screen.equals(SCREEN_CLOCK_IN)) {
                    presentClockIn(extrasJson);
                } else if (screen.equals(SCREEN_CLOCK_OUT)) {
                    presentClockOut(extrasJson);
                } else if (screen.equals(SCREEN_MEALBREAK)) {
                    presentMealBreak(extrasJson);
                } else if (screen.equals(SCREEN_EMPLOYEE_CHOOSER)) {
                    presentEmployeeChooser(extrasJson);
                } else if (screen.equals(SCREEN_COSTCODE_CHOOSER)) {
                    showCostCodeChooser(extrasJson);
                } else if (screen.equals(SCREEN_EQUIPMENT_CHOOSER)) {
                    showEquipmentChooser(extrasJson);
                } else if (screen.equals(SCREEN_CLOCKED_IN_LIST)) {
                    presentClockedInList();
                } else if (screen.equals(SCREEN_CLOCK_FOR)) {
                    presentClockFor(extrasJson);
                } else if (screen.equals(SCREEN_COLLECTING)) {
                    startManagedScreen("Collecting", extrasJson);
                } else if (screen.equals(SCREEN_TIMECARD_ADDTIME)) {
                    startManagedScreen("TimeCardAddTime", extrasJson);
                } else if (screen.equals(SCREEN_COLLECTION_DETAIL)) {
                    startManagedScreen("CollectionDetail", extrasJson);
                } else if (screen.equals(SCREEN_CURRENT_POSITION)) {
                    presentCurrentPosition();
                } else if (screen.equals(SCREEN_IDENTIFYING)) {
                    startManagedScreen("Identifying", extrasJson);
                } else if (screen.equals(SCREEN_LOCATION_CHOOSER)) {
                    showJobsiteChooser(extrasJson);
                } else if (screen.equals(SCREEN_HELP)) {
                    showHelp();
                } else if (screen.equals(SCREEN_JOBCLOCK)) {
                    showJobClock();
                } else if (screen.equals(SCREEN_APPROVAL_DETAIL)) {
                    startManagedScreen("ApprovalDetail", extrasJson);
                } else if (screen.equals(SCREEN_APPROVAL_SIGNATURE)) {
                    startManagedScreen("ApprovalSignature", extrasJson);
                } else if (screen.equals(SCREEN_SHIFT_DETAILS)) {
                    startManagedScreen("ShiftDetails", extrasJson);
                } else {
                    return false;
                }
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Protected, so a subclass can supply the class name another way. The default reads the
     * "fragmentClassName" argument.
     */
    protected String getHostedClassName() {
        return getArguments().getString("fragmentClassName");
    }

    @Override
    public void onStart() {
        super.onStart();

        IntentFilter navigationFilter = new IntentFilter();
        // The receivers listen for the "navigation" and "command" actions on the activity's
        // context. Since onStop unregisters them, broadcasts sent while the fragment is stopped
        // are missed.
        navigationFilter.addAction("navigation");
        // With RECEIVER_NOT_EXPORTED, through ContextCompat on every API level, broadcasts from other
        // apps are not delivered to these receivers.
        ContextCompat.registerReceiver(getActivity(), _navigationReceiver, navigationFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        IntentFilter commandFilter = new IntentFilter();
        commandFilter.addAction("command");
        ContextCompat.registerReceiver(getActivity(), _commandReceiver, commandFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onStop() {
        // Undoes the two registrations made in onStart before the superclass stops.
        getActivity().unregisterReceiver(_navigationReceiver);
        getActivity().unregisterReceiver(_commandReceiver);
        super.onStop();
    }

    /**
     * Gives subclasses the hosted fragment, which is null before onCreate.
     */
    protected Fragment getHostedFragment() {
        return _hostedFragment;
    }
}
