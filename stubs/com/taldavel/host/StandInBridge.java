package com.taldavel.host;

import android.os.Bundle;
import android.text.format.DateUtils;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.taldavel.mobile.dotnet.CostCodeDetailsInfo;
import com.taldavel.mobile.dotnet.EmployeeDetailsInfo;
import com.taldavel.mobile.dotnet.EmployeeState;
import com.taldavel.mobile.dotnet.EquipmentDetailsInfo;
import com.taldavel.mobile.dotnet.INativeBridge;
import com.taldavel.mobile.dotnet.LocationDetailsInfo;
import com.taldavel.mobile.dotnet.MealBreakInfo;
import com.taldavel.mobile.dotnet.MealBreakNotificationInfo;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the .NET host's INativeBridge (its Java peer is dravetro.DotNetNativeBridge,
 * managed side in Mobile.Android.Native / Mobile.Android.App), which cannot run here.
 *
 * It does the plain part of each call and nothing more:
 * - localize fills {0}/{1} into the key it is given; the date helpers format the given date;
 * - createScreen returns a StandInScreenFragment showing the screen's name, and
 *   presentBlazorComponent shows the path in a Toast;
 * - pushes and puts are kept in the public lists below, and the pulls answer from them only;
 *   collected job-clock sessions (which the host gathers over Bluetooth) are whatever a test puts
 *   in unsentSessionXml;
 * - the screen callbacks keep their last arguments in public fields.
 * Lists and fields are public so tests can read them; methods that touch them are synchronized,
 * as the app calls some of them from background threads.
 */
public class StandInBridge implements INativeBridge {

    public static final String BUILD_TYPE = "standin";
    public static final String LIBRARY_VERSION = "1.0.0-standin";

    /** The .NET round-trip form that DNDataService.formatRoundTripDate writes: a fraction of seven digits in 100 ns ticks. */
    private static final String ROUND_TRIP_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSSSSSS";

    // Screens
    public final List<String> createdScreenNames = new ArrayList<>();
    public final List<Fragment> createdScreens = new ArrayList<>();
    public String lastScreenName;
    public Fragment lastScreenHost;
    public final List<String> presentedPaths = new ArrayList<>();
    public String lastPresentedPath;

    // Updaters: each entry is the four strings of one add, in the order they were given
    public final List<String[]> jobClocks = new ArrayList<>();
    public int jobClocksCommits;
    private List<String[]> _pendingJobClocks;
    public final List<String[]> keytabSets = new ArrayList<>();
    public int keytabSetCommits;
    private List<String[]> _pendingKeytabSets;

    // State puts
    public final List<Bundle> employeeStates = new ArrayList<>();
    public final List<Bundle> siteHubEvents = new ArrayList<>();

    // Pushes
    public final List<CostCodeDetailsInfo> createdCostCodes = new ArrayList<>();
    public final List<EmployeeDetailsInfo> createdEmployees = new ArrayList<>();
    public final List<EquipmentDetailsInfo> createdEquipment = new ArrayList<>();
    public final List<LocationDetailsInfo> createdLocations = new ArrayList<>();
    /** Each entry is {category, action, label}. */
    public final List<String[]> trackedEvents = new ArrayList<>();
    public final List<MealBreakNotificationInfo> mealBreakClockEvents = new ArrayList<>();
    public final List<MealBreakNotificationInfo> mealBreakLogIns = new ArrayList<>();
    public final List<MealBreakNotificationInfo> mealBreakLogOuts = new ArrayList<>();
    public int pushTokenLogIns;
    public int pushTokenLogOuts;
    public int companyNameUpdates;
    public int localizationRecreations;
    public int tracesSent;
    public boolean debugLevel;

    // Collected sessions
    public final List<String> unsentSessionXml = new ArrayList<>();
    public final List<String> sentSessionXml = new ArrayList<>();
    /** {empGuid, locGuid, ccGuid} of the last getUnsentSessionXml call. */
    public String[] lastUnsentSessionArgs;

    /** What hasJobClockLE answers; there is no Bluetooth job clock here. */
    public boolean jobClockLE;
    /** What identityFragmentGetJobClockSerial answers; the host would read it from a job clock. */
    public String identityJobClockSerial;

    // Screen callbacks: last arguments
    public Fragment lastSignInErrorFragment;
    public Fragment lastBackPressedFragment;
    public Fragment lastDismissedFragment;
    public String lastDismissedScreen;
    public String lastDismissedExtras;

    public Fragment clockForFragment;
    public int clockForNumberClockedIn;
    public int clockForClockedOut;
    public int clockForDisablePullToRefresh;
    public int clockForCostCodesDirty;
    public Date clockForLastSyncTime;

    public Fragment identityFragment;
    public String identityMessage;
    public boolean identityAssignVisible;

    public Fragment moveFragment;
    public String moveConfirmMessage;

    public Fragment timeClockFragment;
    public int timeClockAfterHours;
    public int timeClockClockedIn;
    public int timeClockClockedOut;
    public String timeClockSiteHubName;
    public Date timeClockClockedInTime;
    public String timeClockWorkSiteName;
    public String timeClockClockedInSerial;
    public String timeClockWhere;
    public boolean timeClockClockedInSyncState;
    public Date timeClockLastSyncTime;
    public MealBreakInfo timeClockMealBreakInfo;

    public Fragment siteHubNearbyFragment;
    public String siteHubNearbyPlace;
    public double siteHubNearbyLatitude;
    public double siteHubNearbyLongitude;

    ////////////////////////////////////////
    // Updaters

    @Override
    public synchronized void initJobClocksUpdater() {
        _pendingJobClocks = new ArrayList<>();
    }

    @Override
    public synchronized void jobClocksUpdaterAdd(String locationGuid, String clockGuid, String clockDate, String jobClockSerial) {
        if (_pendingJobClocks == null)
            _pendingJobClocks = new ArrayList<>();
        _pendingJobClocks.add(new String[] { locationGuid, clockGuid, clockDate, jobClockSerial });
    }

    /**
     * The committed set replaces the previous one.
     */
    @Override
    public synchronized void jobClocksUpdaterCommit() {
        jobClocks.clear();
        if (_pendingJobClocks != null)
            jobClocks.addAll(_pendingJobClocks);
        _pendingJobClocks = null;
        jobClocksCommits++;
    }

    @Override
    public synchronized void initKeytabSetUpdater() {
        _pendingKeytabSets = new ArrayList<>();
    }

    @Override
    public synchronized void keytabSetUpdaterAdd(String costCodeGuid, String serial, String date, String employeeGuid) {
        if (_pendingKeytabSets == null)
            _pendingKeytabSets = new ArrayList<>();
        _pendingKeytabSets.add(new String[] { costCodeGuid, serial, date, employeeGuid });
    }

    @Override
    public synchronized void keytabSetUpdaterCommit() {
        keytabSets.clear();
        if (_pendingKeytabSets != null)
            keytabSets.addAll(_pendingKeytabSets);
        _pendingKeytabSets = null;
        keytabSetCommits++;
    }

    ////////////////////////////////////////
    // Employee state and SiteHub

    @Override
    public synchronized void putEmployeeState(Bundle state) {
        employeeStates.add(state);
    }

    @Override
    public synchronized void putEmployeeStateBatch(ArrayList<Bundle> states) {
        employeeStates.addAll(states);
    }

    @Override
    public synchronized void putSiteHub(Bundle siteHub) {
        siteHubEvents.add(siteHub);
    }

    @Override
    public synchronized void putSiteHubBatch(ArrayList<Bundle> siteHubs) {
        siteHubEvents.addAll(siteHubs);
    }

    /**
     * The latest state put for that employee (guids compared ignoring case), or null when none was
     * put.
     */
    @Override
    public synchronized EmployeeState pullEmployeeState(String guid) {
        if (guid == null)
            return null;
        return latestStates().get(guid.toUpperCase());
    }

    /**
     * The latest state put for each employee, in the order the employees were first put.
     */
    @Override
    public synchronized ArrayList<EmployeeState> pullEmployeesState() {
        return new ArrayList<>(latestStates().values());
    }

    private Map<String, EmployeeState> latestStates() {
        Map<String, EmployeeState> states = new LinkedHashMap<>();
        for (Bundle b : employeeStates) {
            String employeeGuid = b.getString("EmployeeGuid");
            if (employeeGuid == null)
                continue;
            states.put(employeeGuid.toUpperCase(), toEmployeeState(b));
        }
        return states;
    }

    /**
     * Maps the keys SendEmployeeStateOperation puts onto EmployeeState's fields.
     */
    private static EmployeeState toEmployeeState(Bundle b) {
        EmployeeState state = new EmployeeState();
        state.CostCodeGuid = b.getString("ActivityGuid");
        state.DateTime = b.getString("DateTime");
        state.EmployeeGuid = b.getString("EmployeeGuid");
        state.Latitude = b.getString("Latitude");
        state.LocationGuid = b.getString("JobsiteGuid");
        state.Longitude = b.getString("Longitude");
        state.State = b.getString("State");
        return state;
    }

    @Override
    public synchronized boolean hasJobClockLE() {
        return jobClockLE;
    }

    @Override
    public synchronized void signInFragmentShowError(Fragment fragment) {
        lastSignInErrorFragment = fragment;
    }

    @Override
    public synchronized void updateCompanyName() {
        companyNameUpdates++;
    }

    ////////////////////////////////////////
    // Localization

    @Override
    public synchronized void recreateLocalization() {
        localizationRecreations++;
    }

    @Override
    public String getLibraryVersion() {
        return LIBRARY_VERSION;
    }

    @Override
    public String getBuildType() {
        return BUILD_TYPE;
    }

    @Override
    public String localize(String key, String arg1, String arg2) {
        if (key == null)
            return null;
        return key.replace("{0}", arg1 == null ? "" : arg1).replace("{1}", arg2 == null ? "" : arg2);
    }

    @Override
    public String localize(String key, String arg1) {
        if (key == null)
            return null;
        return key.replace("{0}", arg1 == null ? "" : arg1);
    }

    @Override
    public String localize(String key) {
        return key;
    }

    /**
     * The date alone, in the default locale's medium style. A string that does not parse comes
     * back as given.
     */
    @Override
    public String friendlyDate(String date) {
        Date d = parseRoundTrip(date);
        return d == null ? date : DateFormat.getDateInstance(DateFormat.MEDIUM).format(d);
    }

    @Override
    public String preciseTimeWithDate(String dt) {
        Date d = parseRoundTrip(dt);
        return d == null ? dt : DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(d);
    }

    /**
     * The time from the given date until now, as elapsed hours, minutes and seconds.
     */
    @Override
    public String durationSinceTime(String dt) {
        Date d = parseRoundTrip(dt);
        if (d == null)
            return dt;
        long seconds = Math.max(0, System.currentTimeMillis() - d.getTime()) / 1000;
        return DateUtils.formatElapsedTime(seconds);
    }

    private static Date parseRoundTrip(String value) {
        if (value == null)
            return null;
        try {
            return new SimpleDateFormat(ROUND_TRIP_PATTERN).parse(value.replaceFirst("(\\.\\d{3})\\d+", "$1"));
        } catch (ParseException e) {
            return null;
        }
    }

    ////////////////////////////////////////
    // Pushes

    @Override
    public synchronized void pushCreatedCostCode(CostCodeDetailsInfo costCodeDetailsInfo) {
        createdCostCodes.add(costCodeDetailsInfo);
    }

    @Override
    public synchronized void pushCreatedEmployee(EmployeeDetailsInfo employeeDetailsInfo) {
        createdEmployees.add(employeeDetailsInfo);
    }

    @Override
    public synchronized void pushCreatedEquipment(EquipmentDetailsInfo equipmentDetailsInfo) {
        createdEquipment.add(equipmentDetailsInfo);
    }

    @Override
    public synchronized void pushCreatedLocation(LocationDetailsInfo locationDetailsInfo) {
        createdLocations.add(locationDetailsInfo);
    }

    @Override
    public synchronized void trackEvent(String category, String action, String label) {
        trackedEvents.add(new String[] { category, action, label });
    }

    ////////////////////////////////////////
    // Tracing

    @Override
    public synchronized void setDebugLevel(boolean debugLevel) {
        this.debugLevel = debugLevel;
    }

    @Override
    public synchronized void sendTraces() {
        tracesSent++;
    }

    ////////////////////////////////////////
    // Collected sessions

    /**
     * The unsent sessions' XML, joined in order; empty when there are none.
     */
    @Override
    public synchronized String getUnsentSessionXml(String empGuid, String locGuid, String ccGuid) {
        lastUnsentSessionArgs = new String[] { empGuid, locGuid, ccGuid };
        StringBuilder sb = new StringBuilder();
        for (String xml : unsentSessionXml)
            sb.append(xml);
        return sb.toString();
    }

    @Override
    public synchronized boolean hasUnsentSessions() {
        return !unsentSessionXml.isEmpty();
    }

    @Override
    public synchronized void setSessionsSent() {
        sentSessionXml.addAll(unsentSessionXml);
        unsentSessionXml.clear();
    }

    @Override
    public synchronized void removeSyncedSessions() {
        sentSessionXml.clear();
    }

    ////////////////////////////////////////
    // Screens

    @Override
    public synchronized Fragment createScreen(String arg1, Fragment arg2) {
        StandInScreenFragment screen = StandInScreenFragment.newInstance(arg1);
        lastScreenName = arg1;
        lastScreenHost = arg2;
        createdScreenNames.add(arg1);
        createdScreens.add(screen);
        return screen;
    }

    /**
     * Records the path and shows it in a Toast over the given activity.
     */
    @Override
    public void presentBlazorComponent(String componentName, FragmentActivity activity) {
        synchronized (this) {
            lastPresentedPath = componentName;
            presentedPaths.add(componentName);
        }
        if (activity != null)
            Toast.makeText(activity, componentName, Toast.LENGTH_SHORT).show();
    }

    /**
     * The id of a screen this bridge created, or null for any other fragment.
     */
    @Override
    public String viewModelGetId(Fragment fragment) {
        if (fragment instanceof StandInScreenFragment)
            return ((StandInScreenFragment) fragment).getViewModelId();
        return null;
    }

    @Override
    public synchronized void viewModelBackPressed(Fragment fragment) {
        lastBackPressedFragment = fragment;
    }

    @Override
    public synchronized void invokeViewModelScreenDismissed(Fragment fragment, String screen, String extras) {
        lastDismissedFragment = fragment;
        lastDismissedScreen = screen;
        lastDismissedExtras = extras;
    }

    @Override
    public synchronized void clockForFragmentSetClockedInStateForOthers(Fragment fragment, int numberClockedIn, int clockedOut, int disablePullToRefresh, int costCodesDirty) {
        clockForFragment = fragment;
        clockForNumberClockedIn = numberClockedIn;
        clockForClockedOut = clockedOut;
        clockForDisablePullToRefresh = disablePullToRefresh;
        clockForCostCodesDirty = costCodesDirty;
    }

    @Override
    public synchronized void clockForFragmentSetSyncState(Fragment fragment, Date lastSyncTime) {
        clockForFragment = fragment;
        clockForLastSyncTime = lastSyncTime;
    }

    @Override
    public synchronized String identityFragmentGetJobClockSerial(Fragment fragment) {
        identityFragment = fragment;
        return identityJobClockSerial;
    }

    @Override
    public synchronized void identityFragmentSetIdentityMessage(Fragment fragment, String message) {
        identityFragment = fragment;
        identityMessage = message;
    }

    @Override
    public synchronized void identityFragmentSetIsAssignVisible(Fragment fragment, boolean isAssignVisible) {
        identityFragment = fragment;
        identityAssignVisible = isAssignVisible;
    }

    @Override
    public synchronized void moveFragmentSetConfirmMessage(Fragment fragment, String message) {
        moveFragment = fragment;
        moveConfirmMessage = message;
    }

    @Override
    public synchronized void timeClockFragmentSetClockedInStateForOthers(Fragment fragment, int afterHours, int clockedIn, int clockedOut) {
        timeClockFragment = fragment;
        timeClockAfterHours = afterHours;
        timeClockClockedIn = clockedIn;
        timeClockClockedOut = clockedOut;
    }

    @Override
    public synchronized void timeClockFragmentSetClockedInState(Fragment fragment, String siteHubName, Date clockedInTime, String workSiteName, String clockedInSerial, String where) {
        timeClockFragment = fragment;
        timeClockSiteHubName = siteHubName;
        timeClockClockedInTime = clockedInTime;
        timeClockWorkSiteName = workSiteName;
        timeClockClockedInSerial = clockedInSerial;
        timeClockWhere = where;
    }

    @Override
    public synchronized void timeClockFragmentSetSyncState(Fragment fragment, boolean clockedInSyncState, Date lastSyncTime) {
        timeClockFragment = fragment;
        timeClockClockedInSyncState = clockedInSyncState;
        timeClockLastSyncTime = lastSyncTime;
    }

    @Override
    public synchronized void timeClockFragmentSetMealBreakInfo(Fragment fragment, MealBreakInfo mealBreakInfo) {
        timeClockFragment = fragment;
        timeClockMealBreakInfo = mealBreakInfo;
    }

    /** Called by SiteHubFragment. */
    @Override
    public synchronized void siteHubNearbyFragmentSetPlace(Fragment fragment, String place, double latitude, double longitude) {
        siteHubNearbyFragment = fragment;
        siteHubNearbyPlace = place;
        siteHubNearbyLatitude = latitude;
        siteHubNearbyLongitude = longitude;
    }

    ////////////////////////////////////////
    // Meal break notifier

    @Override
    public synchronized void mealBreakNotifierHandleUserClockEvent(MealBreakNotificationInfo mealBreakNotificationInfo) {
        mealBreakClockEvents.add(mealBreakNotificationInfo);
    }

    @Override
    public synchronized void mealBreakNotifierHandleUserLogIn(MealBreakNotificationInfo mealBreakNotificationInfo) {
        mealBreakLogIns.add(mealBreakNotificationInfo);
    }

    @Override
    public synchronized void mealBreakNotifierHandleUserLogOut(MealBreakNotificationInfo mealBreakNotificationInfo) {
        mealBreakLogOuts.add(mealBreakNotificationInfo);
    }

    ////////////////////////////////////////
    // Push token service

    @Override
    public synchronized void pushTokenServiceHandleUserLogIn() {
        pushTokenLogIns++;
    }

    @Override
    public synchronized void pushTokenServiceHandleUserLogOut() {
        pushTokenLogOuts++;
    }
}
