/*
 * Declares the calls that Java code makes into the .NET layer. These cover batched updaters for
 * job clocks and keytabs, transfer of employee state and site hubs, localization and date
 * formatting, pushes of newly created records, tracing, handling of unsent sessions, and setters
 * on per-fragment view models. One implementation is held globally by DNBridgeHolder.
 */
package com.taldavel.mobile.dotnet;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.Date;

public interface INativeBridge {

    void initJobClocksUpdater();
    /**
     * Each job clock entry is passed as four strings, with its date as text rather than a Date.
     */
    void jobClocksUpdaterAdd(String locationGuid, String clockGuid, String clockDate, String jobClockSerial);
    void jobClocksUpdaterCommit();

    void initKeytabSetUpdater();
    /**
     * Each keytab entry is passed as a cost code guid, a serial, a date string and an employee
     * guid.
     */
    void keytabSetUpdaterAdd(String costCodeGuid, String serial, String date, String employeeGuid);
    void keytabSetUpdaterCommit();

    /**
     * Employee state and site hubs go in as Bundles, either one at a time or as an ArrayList
     * batch, and employee state comes back out as EmployeeState records.
     */
    void putEmployeeState(Bundle state);
    void putEmployeeStateBatch(ArrayList<Bundle> states);
    void putSiteHub(Bundle siteHub);
    void putSiteHubBatch(ArrayList<Bundle> siteHubs);

    EmployeeState pullEmployeeState(String guid);
    ArrayList<EmployeeState> pullEmployeesState();

    boolean hasJobClockLE();
    void signInFragmentShowError(Fragment fragment);

    void updateCompanyName();

    // Localization
    void recreateLocalization();
    String getLibraryVersion();
    String getBuildType();
    /**
     * These overloads take a key with zero, one or two string arguments and return the localized
     * text.
     */
    String localize(String key, String arg1, String arg2);
    String localize(String key, String arg1);
    String localize(String key);
    /**
     * The date and time helpers take their input as strings and return formatted strings.
     */
    String friendlyDate(String date);
    String preciseTimeWithDate(String dt);
    String durationSinceTime(String dt);

    /**
     * Created records are passed as the *DetailsInfo types, such as the ones built by their From*
     * factories.
     */
    void pushCreatedCostCode(CostCodeDetailsInfo costCodeDetailsInfo);
    void pushCreatedEmployee(EmployeeDetailsInfo employeeDetailsInfo);
    void pushCreatedEquipment(EquipmentDetailsInfo equipmentDetailsInfo);
    void pushCreatedLocation(LocationDetailsInfo locationDetailsInfo);
    void trackEvent(String category, String action, String label);

    // Tracing
    void setDebugLevel(boolean debugLevel);
    void sendTraces();

    /**
     * Takes employee, location and cost code guids and returns the unsent session data as an XML
     * string.
     */
    String getUnsentSessionXml(String empGuid, String locGuid, String ccGuid);
    boolean hasUnsentSessions();
    void setSessionsSent();
    void removeSyncedSessions();

    Fragment createScreen(String arg1, Fragment arg2);

    void presentBlazorComponent(String componentName, FragmentActivity activity);

    // Gets the identity ID from the view model
    String viewModelGetId(Fragment fragment);

    void viewModelBackPressed(Fragment fragment);

    /**
     * The screen and extras strings mirror the "screen" and "extras" values that
     * DNNavigationHelper puts on its result intent when it dismisses an activity.
     */
    void invokeViewModelScreenDismissed(Fragment fragment, String screen, String extras);

    /**
     * All of these counts and flags are passed as ints, including disablePullToRefresh and
     * costCodesDirty.
     */
    void clockForFragmentSetClockedInStateForOthers(Fragment fragment, int numberClockedIn, int clockedOut, int disablePullToRefresh, int costCodesDirty);
    /**
     * Sync times are passed as Date objects, unlike the string dates used by the updaters.
     */
    void clockForFragmentSetSyncState(Fragment fragment, Date lastSyncTime);

    String identityFragmentGetJobClockSerial(Fragment fragment);
    void identityFragmentSetIdentityMessage(Fragment fragment, String message);
    void identityFragmentSetIsAssignVisible(Fragment fragment, boolean isAssignVisible);

    void moveFragmentSetConfirmMessage(Fragment fragment, String message);

    void siteHubNearbyFragmentSetPlace(Fragment fragment, String place, double latitude, double longitude);

    void timeClockFragmentSetClockedInStateForOthers(Fragment fragment, int afterHours, int clockedIn, int clockedOut);
    void timeClockFragmentSetClockedInState(Fragment fragment, String siteHubName, Date clockedInTime, String workSiteName, String clockedInSerial, String where);
    void timeClockFragmentSetSyncState(Fragment fragment, boolean clockedInSyncState, Date lastSyncTime);

    void timeClockFragmentSetMealBreakInfo(Fragment fragment, MealBreakInfo mealBreakInfo);

    // Interface for meal break notifier
    void mealBreakNotifierHandleUserClockEvent(MealBreakNotificationInfo mealBreakNotificationInfo);
    void mealBreakNotifierHandleUserLogIn(MealBreakNotificationInfo mealBreakNotificationInfo);
    void mealBreakNotifierHandleUserLogOut(MealBreakNotificationInfo mealBreakNotificationInfo);

    // Interface for push token service
    void pushTokenServiceHandleUserLogIn();
    void pushTokenServiceHandleUserLogOut();
}
