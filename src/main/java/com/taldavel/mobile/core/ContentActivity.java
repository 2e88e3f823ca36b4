/*
 * Hosts the app's main screen: it chooses which content to show and fills a tabbed ViewPager with
 * that content's pages, or hands the content off to a separate presentation. Drawer selections,
 * the home button, logout and the initial "restore" call all go through showContent. showContent
 * first applies the login and setup redirects, then either presents a bridge route or modal
 * activity and returns, or builds parallel lists of page names and tab titles and stores the
 * chosen id per employee. Two broadcast receivers feed in events: hosted commands (registered in
 * onCreate, removed in onDestroy) and sync completion (registered in onResume, removed in
 * onPause), and a completed sync can log the employee out.
 */
package com.taldavel.mobile.core;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationListener;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.taldavel.mobile.CoreApplication;
import com.taldavel.mobile.budgets.BudgetListFragment;
import com.taldavel.mobile.common.ModalFormSheetFragmentActivity;
import com.taldavel.mobile.common.ModalFullScreenFragmentActivity;
import com.taldavel.mobile.datamodel.AppModule;
import com.taldavel.mobile.datamodel.DataContext;
import com.taldavel.mobile.datamodel.Employee;
import com.taldavel.mobile.datamodel.SavedState;
import com.taldavel.mobile.datamodel.SecurityRole;
import com.taldavel.mobile.dotnet.DNBridgeHolder;
import com.taldavel.mobile.expenses.ExpenseUsageEditFragment;
import com.taldavel.mobile.expenses.ExpenseUsageHistoryFragment;
import com.taldavel.mobile.fieldnotes.FieldNoteEditFragment;
import com.taldavel.mobile.fieldnotes.FieldNoteHistoryFragment;
import com.taldavel.mobile.geotrakker.CrumbService;
import com.taldavel.mobile.jobclockreader.IdentifyFragmentHost;
import com.taldavel.mobile.jobclockreader.JobClockAdvancedListFragment;
import com.taldavel.mobile.manage.ManageFragment;
import com.taldavel.mobile.materials.MaterialUsageEditFragment;
import com.taldavel.mobile.materials.MaterialUsageHistoryFragment;
import com.taldavel.mobile.mobileforms.MobileFormsLibraryListFragment;
import com.taldavel.mobile.persistentstate.AppSettings;
import com.taldavel.mobile.pocketclock.PocketClockForHostFragment;
import com.taldavel.mobile.pocketclock.PocketClockListFragment;
import com.taldavel.mobile.pocketclock.TeamViewMapFragment;
import com.taldavel.mobile.pocketclock.TimeClockHostFragment;
import com.taldavel.mobile.schedule.ScheduleFragmentHost;
import com.taldavel.mobile.setup.SetupWelcomeFragment;
import com.taldavel.mobile.synchronization.SyncDialogFragment;
import com.taldavel.mobile.synchronization.Synchronizer;
import com.taldavel.mobile.util.LocationHelper;
import com.taldavel.mobile.util.LogFile;
import com.taldavel.mobile.util.MealBreakNotifier;
import com.taldavel.mobile.util.Misc;
import com.taldavel.mobilelib.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

/**
 * Serves as the drawer's selection callback and as the LocationListener that onResume and onPause
 * hand to LocationHelper.
 */
public class ContentActivity extends AppCompatActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks, LocationListener {

    /**
     * Content ids are compared with equals() throughout showContent, and the ids that reach the
     * end of showContent are stored in SavedState. Changing a value therefore stops an id saved
     * earlier from matching on restore, and the restore falls back to the time clock.
     */
    public static final String CONTENT_RESTORE = "restore";
    public static final String CONTENT_POCKETCLOCK = "pocketclock";

    public static final String CONTENT_SCHEDULE = "schedule";
    public static final String CONTENT_LOGIN = "login";
    public static final String CONTENT_SETUP = "setup";
    public static final String CONTENT_SETTINGS = "settings";
    public static final String CONTENT_HELP = "help";
    public static final String CONTENT_EQUIPMENT = "equipment";
    public static final String CONTENT_MANAGE = "manage";
    public static final String CONTENT_BUDGETS = "budgets";
    public static final String CONTENT_MATERIALS = "materials";
    public static final String CONTENT_FIELD_NOTES = "fieldnotes";
    public static final String CONTENT_CURRENT = "current";
    public static final String CONTENT_JOBCLOCK_READER = "jobclockreader";
    public static final String CONTENT_CRUMBING = "crumbing";
    public static final String CONTENT_SITEHUB = "sitehub";
    public static final String CONTENT_GEOTRAKKER = "geotrakker";
    public static final String CONTENT_EXPENSES = "expenses";
    public static final String CONTENT_MOBILE_FORMS = "mobileforms";

    private static final int MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 2;
    private static final int PERMISSION_RESULT_CODE = 555;

    /**
     * Most of these ids are presented through the bridge or a modal activity and return before any
     * pager or saved state changes. MODAL_CONTENT_TIMESHEET is the exception: it is built as a
     * pager page and saved like the main content ids.
     */
    public static final String MODAL_CONTENT_FIELD_NOTES_BLAZOR = "field_notes_blazor";
    public static final String MODAL_CONTENT_TIMESHEET = "timesheet";
    public static final String MODAL_CONTENT_SITEHUB_BLAZOR = "sitehub_blazor";
    public static final String MODAL_CONTENT_HELP_BLAZOR = "help_blazor";
    public static final String MODAL_CONTENT_SCHEDULES = "schedules";
    public static final String MODAL_CONTENT_TIME_OFF = "timeoff";
    public static final String MODAL_CONTENT_TIME_OFF_BLAZOR = "timeoff_blazor";
    public static final String MODAL_CONTENT_APPROVAL_BLAZOR = "approval_blazor";
    public static final String MODAL_CONTENT_SETTINGS_BLAZOR = "settings_blazor";
    public static final String MODAL_CONTENT_EXPENSES_BLAZOR = "field_expenses_blazor";
    public static final String MODAL_CONTENT_MANAGE_BLAZOR = "field_manage_blazor";

    /**
     * Fragment managing the behaviors, interactions and presentation of the navigation drawer.
     */
    private NavigationDrawerFragment _navigationDrawerFragment;

    /**
     * Used to store the last screen title.
     */
    private CharSequence _actionBarTitle;
    /**
     * Id of the content showContent last recorded, or CONTENT_LOGIN after the home button on the
     * sign-in screen. It is null at creation and after logout. It drives the early return in
     * showContent, the back-key guard and the timesheet-only handling in onHostedCommand.
     */
    private String _currentContentId;
    /**
     * Time of the first back press in a pending double-tap exit. Null means no first tap is
     * waiting.
     */
    private Date _lastBackTap;

    /**
     * Lives from onCreate to onDestroy and forwards "command" broadcasts to onHostedCommand.
     */
    private BroadcastReceiver _commandReceiver;

    /**
     * A new instance is created on every onResume and unregistered in onPause, so it only receives
     * sync completions while the activity is in the foreground.
     */
    private BroadcastReceiver _receiver;

    /**
     * Starts a sync only when Synchronizer.syncPreCheck accepts the fragment's activity, and
     * returns true only in that case. The progress dialog is shown on the fragment's fragment
     * manager before the network check runs, so the check can report into it.
     */
    public static boolean beginSync(Fragment fragment) {
        boolean succeeded = false;
        if (Synchronizer.syncPreCheck(fragment.getActivity())) {
            SyncDialogFragment dialogFragment = new SyncDialogFragment();
            // onResumeFragments looks up the dialog by this exact tag to decide whether to
            // recreate it, so the two strings must stay identical.
            dialogFragment.show(fragment.getFragmentManager(), "com.taldavel.mobile.core.ContentActivity.SyncDialog");
            Synchronizer.syncNoNetworkCheck(fragment.getContext(), dialogFragment, null);
            succeeded = true;
        }
        return succeeded;
    }

    /**
     * Selects the modal host activity from the screen size class. Devices smaller than large get
     * the full-screen host, and large or extra-large screens get the form-sheet host. The intent
     * uses the application context, so callers launch it with their own startActivity.
     */
    public static Intent modalIntentForDeviceSize(Context c) {

        // Masking with SCREENLAYOUT_SIZE_MASK keeps only the size bits. A phone reporting
        // SCREENLAYOUT_SIZE_NORMAL compares below LARGE and gets ModalFullScreenFragmentActivity,
        // while a tablet reporting XLARGE gets ModalFormSheetFragmentActivity.
        int screenLayout = c.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

        Intent intent;
        if (screenLayout < Configuration.SCREENLAYOUT_SIZE_LARGE) {
            intent = new Intent(c.getApplicationContext(), ModalFullScreenFragmentActivity.class);
        } else {
            intent = new Intent(c.getApplicationContext(), ModalFormSheetFragmentActivity.class);
        }

        return intent;

    }

    /**
     * Receives the Synchronizer completion broadcast, whose "errorCode" extra defaults to 0 when
     * absent. The two checks are independent. For example, code 221 with no "pin" extra first
     * shows the sync result through the else branch and then logs the employee out.
     */
    private void onSyncComplete(Intent intent) {

        int code = intent.getIntExtra("errorCode", 0);

        // When this branch runs, the stored cloud token, email and password are cleared before
        // logout, and the sync result dialog is skipped.
        if(code == 200 && AppSettings.getServiceType(getApplicationContext()) != 0) {
            AppSettings.setCloudServiceAuthToken(getApplicationContext(), null);
            AppSettings.setCloudServiceEmail(getApplicationContext(), null);
            AppSettings.setCloudServicePassword(getApplicationContext(), null);

            LogFile.i("LO:F");
            logoutEmployee();

        } else if (intent.getStringExtra("pin") == null) {
            // Show results of sync unless the sync carries a pin
            Synchronizer.showResult(this, intent);
        }

        // Error 221 while an employee is signed in logs the employee off
        if(code == 221 && AppSettings.getEmployeeGuid(getApplicationContext()) != null) {
            LogFile.i("LO:D");
            logoutEmployee();
        }

    }

    /**
     * Tears down per-employee services before clearing the stored employee. Either crumbing is
     * notified of a logout (when the crumbing check still passes for the employee) or it is turned
     * off, then the push-token and meal-break services are told. Clearing the employee first makes
     * showContent's login redirect apply, and nulling _currentContentId keeps the early return in
     * showContent from skipping the rebuild.
     */
    public void logoutEmployee() {

        if(CrumbService.isCrumbingEnabledForEmployee(getApplicationContext())) {
            CoreApplication.getCoreApplication().crumbEngineHandleLoginEvent(false);
        } else {
            CoreApplication.getCoreApplication().crumbEngineTurnOff();
        }

        DNBridgeHolder.getBridge().pushTokenServiceHandleUserLogOut();
        MealBreakNotifier.handleUserLogOut(getApplicationContext());

        AppSettings.clearCurrentEmployee(getApplicationContext());
        _currentContentId = null;
        showContent(CONTENT_LOGIN, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Misc.setActivityOrientation(this);

        // Disable the tab dropshadows
        getSupportActionBar().setElevation(0);

        // The layout must be set before the drawer fragment is looked up by id, and the drawer
        // must be set up before showContent runs, because showContent calls into it.
        setContentView(R.layout.activity_main);

        _navigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        _actionBarTitle = getTitle();

        // Set up the drawer.
        _navigationDrawerFragment.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));
        
        // Starting from null guarantees the first showContent call never matches the current id
        // and returns early.
        _currentContentId = null;

        // Register listener and set up intent filter
        _commandReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                ContentActivity.this.onHostedCommand(intent);
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("command");
        // The receiver is registered on the drawer fragment's activity, which onDestroy
        // unregisters against in the same way. RECEIVER_NOT_EXPORTED limits delivery to broadcasts
        // from within the app.
        ContextCompat.registerReceiver(Objects.requireNonNull(_navigationDrawerFragment.getActivity()), _commandReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // "restore" equals CONTENT_RESTORE. It makes showContent reopen the content this employee
        // last saw, unless the login or setup redirect takes precedence.
        showContent("restore", false);
    }

    /**
     * Acts only while the timesheet content is current and the intent's "action" extra is "sync".
     * It then starts a sync through the drawer fragment and returns true. Every other case returns
     * false, and the anonymous receiver ignores the return value.
     */
    protected boolean onHostedCommand(Intent intent) {

        if(_currentContentId != null && _currentContentId.equals(MODAL_CONTENT_TIMESHEET)) {
            String action = intent.getStringExtra("action");
            LogFile.d("CONT:onHostedCommand:action="+action);
            if(action != null && action.equals("sync")) {
                beginSync(_navigationDrawerFragment);
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // With no content yet, or on setup or login, every key, including back, goes straight to
        // the default handling without the exit confirmation.
        if(_currentContentId == null ||
                _currentContentId.equalsIgnoreCase(CONTENT_SETUP) ||
                    _currentContentId.equalsIgnoreCase(CONTENT_LOGIN)) {
            return super.onKeyDown(keyCode, event);
        }

        // Trap for user tapping back key
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            // Back needs two presses within 3000 ms to reach the default handling. A first press
            // records the time, shows the toast and consumes nothing further. For example, presses
            // at 0 ms and 2000 ms give a gap of 2000 < 3000, so the second press reaches super and
            // the timer resets to null.
            if (_lastBackTap == null) {
                _lastBackTap = new Date();
                Toast.makeText(getApplicationContext(), "Tap again to exit", Toast.LENGTH_SHORT).show();
                return false;
            } else {
                long tapDiff = System.currentTimeMillis() - _lastBackTap.getTime();
                if (tapDiff < 3000) {
                    _lastBackTap = null;
                    return super.onKeyDown(keyCode, event);
                } else {
                    // A gap of 3000 ms or more, for example 4500 ms, treats this press as a new
                    // first tap: the timer restarts and the toast shows again.
                    _lastBackTap = new Date();
                    Toast.makeText(getApplicationContext(), "Tap again to exit", Toast.LENGTH_SHORT).show();
                    return false;
                }
            }

        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onNavigationDrawerItemSelected(Object data) {

        // update the main content by replacing fragments
        String content_id = null;



        // Maps drawer item ids to content ids. ITEM_HELP goes to the bridge-presented help rather
        // than CONTENT_HELP. Every mapped id is then routed through showContent, which also
        // applies the login and setup redirects.
        switch(((ModuleListItem)data).getId()) {
            case ModuleListAdapter.ITEM_POCKETCLOCK:
                content_id = CONTENT_POCKETCLOCK;
                break;
            case ModuleListAdapter.ITEM_JOBCLOCK_READER:
                content_id = CONTENT_JOBCLOCK_READER;
                break;
            case ModuleListAdapter.ITEM_FIELD_NOTES:
                content_id = CONTENT_FIELD_NOTES;
                break;
            case ModuleListAdapter.ITEM_MATERIALS:
                content_id = CONTENT_MATERIALS;
                break;
            case ModuleListAdapter.ITEM_BUDGETS:
                content_id = CONTENT_BUDGETS;
                break;
            case ModuleListAdapter.ITEM_MANAGE:
                content_id = CONTENT_MANAGE;
                break;
            case ModuleListAdapter.ITEM_EXPENSES:
                content_id = CONTENT_EXPENSES;
                break;
            case ModuleListAdapter.ITEM_MOBILE_FORMS:
                content_id = CONTENT_MOBILE_FORMS;
                break;
            case ModuleListAdapter.ITEM_SCHEDULE:
                content_id = CONTENT_SCHEDULE;
                break;
            case ModuleListAdapter.ITEM_GEOTRAKKER:
                content_id = CONTENT_GEOTRAKKER;
                break;
            case ModuleListAdapter.ITEM_TIMESHEET:
                content_id = MODAL_CONTENT_TIMESHEET;
                break;
            case ModuleListAdapter.ITEM_FIELD_NOTES_BLAZOR:
                content_id = MODAL_CONTENT_FIELD_NOTES_BLAZOR;
                break;
            case ModuleListAdapter.ITEM_SITEHUB_BLAZOR:
                content_id = MODAL_CONTENT_SITEHUB_BLAZOR;
                break;
            case ModuleListAdapter.ITEM_SCHEDULES:
                content_id = MODAL_CONTENT_SCHEDULES;
                break;
            case ModuleListAdapter.ITEM_TIME_OFF_BLAZOR:
                content_id = MODAL_CONTENT_TIME_OFF_BLAZOR;
                break;
            case ModuleListAdapter.ITEM_APPROVAL_BLAZOR:
                content_id = MODAL_CONTENT_APPROVAL_BLAZOR;
                break;
            case ModuleListAdapter.ITEM_HELP:
                content_id = MODAL_CONTENT_HELP_BLAZOR;
                break;
            case ModuleListAdapter.ITEM_SETTINGS_BLAZOR:
                content_id = MODAL_CONTENT_SETTINGS_BLAZOR;
                break;
            case ModuleListAdapter.ITEM_EXPENSES_BLAZOR:
                content_id = MODAL_CONTENT_EXPENSES_BLAZOR;
                break;
            case ModuleListAdapter.ITEM_MANAGE_BLAZOR:
                content_id = MODAL_CONTENT_MANAGE_BLAZOR;
                break;
        }

        showContent(content_id, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only the home/up button is handled here. Other menu items go to the default handling.
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }

        // With no stored employee the screen is the sign-in page, so home reopens login instead of
        // toggling a drawer that showContent disabled there.
        if(AppSettings.getEmployeeGuid(getApplicationContext()) == null) {

            // We're on the login page,just show login again.
            showContent(CONTENT_LOGIN, false);
            // showContent never records login as current, so it is set here. A repeated home press
            // then hits the early return in showContent. PinBypass is cleared only after the call,
            // so later calls redirect to login again.
            _currentContentId = CONTENT_LOGIN;
            AppSettings.PinBypass = false;

        } else {
            _navigationDrawerFragment.toggleDrawer();
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Listening is stopped only under the same permission check used to start it in onResume,
        // so start and stop calls stay paired.
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationHelper.stopListening(this, getApplicationContext());
        }

        // Pairs with the registration in onResume. The receiver field is replaced on each resume.
        unregisterReceiver(_receiver);
    }

    @Override
    protected void onResume(){

        super.onResume();

        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationHelper.startListening(this, getApplicationContext());
        }

        IntentFilter filter = new IntentFilter("com.taldavel.mobile.net.Synchronizer.COMPLETE");

        // A fresh receiver is built on every resume because the previous one was unregistered in
        // onPause.
        _receiver = new BroadcastReceiver(){
            public void onReceive(Context context, Intent intent){
                onSyncComplete(intent);
            }
        };

        // Registered against this activity with RECEIVER_NOT_EXPORTED, so only broadcasts sent
        // from within the app deliver sync completion.
        ContextCompat.registerReceiver(this, _receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();

        // In the situation where this activity is recreated while we are
        // already syncing the ContentActivity FragmentManager will lose
        // reference to the sync dialog when onResume() is called, which is
        // followed by onResumeFragments().  So in the case
        // where the reference was lost, will set up a new sync dialog and
        // reference and hand reference to Synchronizer so we we may
        // resume displaying sync progress.
        Synchronizer synchronizer = Synchronizer.ActiveInstance;
        if(synchronizer != null) {

            if (getSupportFragmentManager().findFragmentByTag("com.taldavel.mobile.core.ContentActivity.SyncDialog")==null){

                SyncDialogFragment syncFragment = new SyncDialogFragment();
                syncFragment.show(getSupportFragmentManager(),
                        "com.taldavel.mobile.core.ContentActivity.SyncDialog");
                // The new dialog becomes the running Synchronizer's status target, so progress
                // updates reach a dialog attached to the recreated activity.
                synchronizer.setStatusDelegate(syncFragment);
            }
        }
    }

    /**
     * Resolves the requested id and rebuilds the screen. Requesting the current id only closes the
     * drawer. Bridge and modal ids are presented and return without changing the pager, the saved
     * state or _currentContentId. The remaining ids fill the fragments and titles lists, where
     * entries at the same index form one tab. When the resolved id is not setup, login or current,
     * it is saved under the employee's guid and becomes current.
     */
    @SuppressWarnings("ConstantConditions")
    public void showContent(String content_id, boolean forced) {

        LogFile.i("CONT:SH:"+content_id);

        ActionBar actionBar = getSupportActionBar();

        Context context = getApplicationContext();

        // This comparison uses the requested id, not the resolved one, so a request that a
        // redirect later turns into a different page still goes through.
        if(content_id.equals(_currentContentId)) {
            if (_navigationDrawerFragment.isDrawerOpen()) {
                _navigationDrawerFragment.toggleDrawer();
            }

            return;
        }

        ArrayList<String> fragments = new ArrayList<>();
        ArrayList<String> titles = new ArrayList<>();

        String resolvedContentId = content_id;

        // If no employee guid exists, show login, regardless of what caller specified.
        if (AppSettings.getEmployeeGuid(context) == null && !AppSettings.PinBypass) {
            resolvedContentId = CONTENT_LOGIN;
        }

        // If app is not activated, show setup
        int count = AppSettings.getActivatedAppCount(this);
        // This check runs after the login redirect, so an app with no activation always lands on
        // setup, even when the employee guid is also missing.
        if(count == 0) {
            resolvedContentId = CONTENT_SETUP;
        }

        // Login requested while an employee is still signed in: log it.
        if(resolvedContentId.equals(CONTENT_LOGIN) && AppSettings.getEmployeeGuid(getApplicationContext()) != null){
            LogFile.e("CONT:ActiveEmployeeOnLogin");
        }

        // Time off opens a separate modal activity sized by modalIntentForDeviceSize and names the
        // fragment to host by class name in an extra.
        if(resolvedContentId.equals(MODAL_CONTENT_TIME_OFF)){
            Intent intent = modalIntentForDeviceSize(this);
            intent.putExtra("fragmentClassName", "mobile.androidos.views.TimeOffFragment");
            startActivity(intent);
            return;
        }

        // Each route below hands its content to the bridge and returns. _currentContentId keeps
        // its previous value, so selecting the same entry again presents it again rather than
        // hitting the early return.
        if(resolvedContentId.equals(MODAL_CONTENT_SCHEDULES)){
            DNBridgeHolder.getBridge().presentBlazorComponent("/schedules", this);
            return;
        }

        if(resolvedContentId.equals(MODAL_CONTENT_SITEHUB_BLAZOR)){
            DNBridgeHolder.getBridge().presentBlazorComponent("/sitehub", this);
            return;
        }

        if(resolvedContentId.equals(MODAL_CONTENT_TIME_OFF_BLAZOR)){
            DNBridgeHolder.getBridge().presentBlazorComponent("/timeoff", this);
            return;
        }

        if(resolvedContentId.equals(MODAL_CONTENT_HELP_BLAZOR)){
            DNBridgeHolder.getBridge().presentBlazorComponent("/help", this);
            return;
        }

        if(resolvedContentId.equals(MODAL_CONTENT_APPROVAL_BLAZOR)){
            DNBridgeHolder.getBridge().presentBlazorComponent("/approvals", this);
            return;
        }

        if(resolvedContentId.equals(MODAL_CONTENT_SETTINGS_BLAZOR)){
            DNBridgeHolder.getBridge().presentBlazorComponent("/settings", this);
            return;
        }

        if(resolvedContentId.equals(CONTENT_GEOTRAKKER)){
            DNBridgeHolder.getBridge().presentBlazorComponent("/geotrakker", this);
            return;
        }

        if(resolvedContentId.equals(MODAL_CONTENT_FIELD_NOTES_BLAZOR)){
            DNBridgeHolder.getBridge().presentBlazorComponent("/fieldnotes", this);
            return;
        }

        if(resolvedContentId.equals(MODAL_CONTENT_EXPENSES_BLAZOR)){
            DNBridgeHolder.getBridge().presentBlazorComponent("/expenses", this);
            return;
        }

        if(resolvedContentId.equals(MODAL_CONTENT_MANAGE_BLAZOR)){
            DNBridgeHolder.getBridge().presentBlazorComponent("/manage", this);
            return;
        }

        // The data context and employee are loaded for every pager-built content. The restore
        // branch and the time clock tabs both need the employee.
        SavedState savedState = new SavedState();
        Employee empContentOwner = null;
        DataContext dataContext = new DataContext(getApplicationContext());

        // The activeContent saved state is keyed by employee guid so we
        // populate the tabs for the person logged in, not the original.
        empContentOwner = Employee.fetchWithGuid(dataContext, AppSettings.getEmployeeGuid(getApplicationContext()));

        // Restore replaces the id with the employee's saved content and then checks that the
        // employee may still open it. Any id that fails a check, or that is on the not-restored
        // list, becomes the time clock.
        if(resolvedContentId.equals(CONTENT_RESTORE)) {

            // Populate EmployeeData for the current employee if it is missing.
            try {
                if (AppSettings.getEmployeeData(getApplicationContext()) == null) {
                    AppSettings.setEmployeeData(getApplicationContext(), Misc.employeeToString(empContentOwner));
                }
            }
            catch (Exception e) {
                LogFile.e("CONT:SetEmpDataFail:"+e);
            }

            // Saved content is keyed as "<employeeGuid>:activeContent", matching the key written
            // at the end of this method, so each employee restores their own last page.
            String key = String.format(Locale.US, "%s:%s", AppSettings.getEmployeeGuid(context), "activeContent");
            String savedContentId = savedState.getValue(context, key);

            // A missing saved id, the time clock and the timesheet are all re-decided from the
            // employee's entry method. This step needs empContentOwner: if no employee matches the
            // stored guid, the result is the time clock.
            if(savedContentId == null || savedContentId.equals(CONTENT_POCKETCLOCK)  || savedContentId.equals(MODAL_CONTENT_TIMESHEET)) {
                // Entry method 1 is timesheet entry
                if(empContentOwner != null &&  empContentOwner.determineEntryMethod(context) == 1) {
                    savedContentId = MODAL_CONTENT_TIMESHEET;
                }
                else {
                    savedContentId = CONTENT_POCKETCLOCK;
                }
            }

            // If activeContent is any of the other main content pages, make sure the employee
            // is able to access the last page opened; otherwise fall back to the time clock.
            if(savedContentId.equals(CONTENT_JOBCLOCK_READER)) {
                if(AppSettings.getEnableJobClockReader(context) == 0) {
                    savedContentId = CONTENT_POCKETCLOCK;
                }
            }
            else if(savedContentId.equals(CONTENT_FIELD_NOTES)) {
                if (!SecurityRole.hasSecurityOption(SecurityRole.SecurityOptionEditFieldNote, context)) {
                    savedContentId = CONTENT_POCKETCLOCK;
                }
            }
            else if(savedContentId.equals(CONTENT_MATERIALS)) {
                // Materials needs either the productivity bit or the materials bit in the
                // employee's application mask. For example, a mask with neither bit set sends a
                // saved "materials" id back to the time clock.
                if(!AppModule.hasProductivity(AppSettings.getEmployeeApplicationMask(context)) &&
                        !AppModule.hasMaterials(AppSettings.getEmployeeApplicationMask(context))) {
                    savedContentId = CONTENT_POCKETCLOCK;
                }
            }
            else if(savedContentId.equals(CONTENT_BUDGETS)) {
                if(!AppModule.hasProductivity(AppSettings.getEmployeeApplicationMask(context)) &&
                        !AppModule.hasBudgets(AppSettings.getEmployeeApplicationMask(context))) {
                    savedContentId = CONTENT_POCKETCLOCK;
                }
            }
            else if(savedContentId.equals(CONTENT_EXPENSES)) {
                if(!AppModule.hasExpenses(AppSettings.getEmployeeApplicationMask(context))) {
                    savedContentId = CONTENT_POCKETCLOCK;
                }
            }
            else if(savedContentId.equals(CONTENT_MOBILE_FORMS)) {
                // Forms have no access check
            }
            else if(savedContentId.equals(CONTENT_MANAGE)) {
                if(!SecurityRole.hasSecurityOption(SecurityRole.SecurityOptionReadEmployee, context) &&
                        !SecurityRole.hasSecurityOption(SecurityRole.SecurityOptionReadJobsite, context) &&
                        !SecurityRole.hasSecurityOption(SecurityRole.SecurityOptionReadActivity, context) &&
                        !SecurityRole.hasSecurityOption(SecurityRole.SecurityOptionEditGroup, context) &&
                        AppSettings.getUseEquipment(context) == 0) {
                    savedContentId = CONTENT_POCKETCLOCK;
                }
            }
            else if(savedContentId.equals(MODAL_CONTENT_TIMESHEET)){
                // The timesheet is restored only when the feature flag is on and the viewset check
                // returns nonzero. This check also applies to a timesheet just chosen from the
                // entry method above, so an entry-method-1 employee with the flag off still ends
                // up on the time clock.
                if(AppSettings.getFeatureFlagTimesheets(context) == 0 || Employee.checkEntryMethodsInViewset(new DataContext(getApplicationContext()), false) == 0){
                    savedContentId = CONTENT_POCKETCLOCK;
                }
            }

            // These pages are not restored; fall back to the time clock
            if (savedContentId.equals(CONTENT_EQUIPMENT) ||
                    savedContentId.equals(CONTENT_SITEHUB) ||
                    savedContentId.equals(CONTENT_HELP) ||
                    savedContentId.equals(CONTENT_SETTINGS) ||
                    savedContentId.equals(CONTENT_CRUMBING)) {
                savedContentId = CONTENT_POCKETCLOCK;
            }

            // From here on, the restored id is handled exactly like a directly requested one.
            resolvedContentId = savedContentId;
        }

        // Show/hide up arrow (hide if sign-in screen)
        if(resolvedContentId.equals(CONTENT_LOGIN) || resolvedContentId.equals(CONTENT_SETUP)) {
            // Login and setup show no home/up affordance, which matches the drawer being disabled
            // for them further down.
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setHomeButtonEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
        } else {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
        }

        // Each branch sets the action bar title and appends pages and titles in matching order. An
        // id with no branch leaves both lists empty.
        if(resolvedContentId.equals(CONTENT_SETUP)) {

            _actionBarTitle = DNBridgeHolder.getBridge().localize("TaldaVel Mobile");
            fragments.add(SetupWelcomeFragment.class.getName());
            titles.add(DNBridgeHolder.getBridge().localize("Setup"));
        } else if(resolvedContentId.equals(CONTENT_LOGIN)) {
            _actionBarTitle = DNBridgeHolder.getBridge().localize("TaldaVel Mobile");
            fragments.add(ModuleListLoginFragment.class.getName());
            titles.add(DNBridgeHolder.getBridge().localize("Login"));
        } else if(resolvedContentId.equals(CONTENT_POCKETCLOCK)) {

            // Tabs are appended in a fixed order: Clock in, Clock for, Time Cards, History, Team
            // View. Each tab depends on its own check, so the set and count vary per employee.
            _actionBarTitle = "Time Clock";

            // Only allow clock-in via clock tab for the punch entry method (0)
            if(Objects.requireNonNull(empContentOwner).determineEntryMethod(context) == 0) {
                // The Clock in page is a "/timeclock" route when the Blazor screens setting is 1,
                // and the native TimeClockHostFragment otherwise. Both share the same tab title.
                // The empContentOwner null check above throws if no employee was loaded.
                if (AppSettings.getEnableBlazorScreens(context) == 1) {
                    fragments.add("/timeclock");
                }
                else {
                    fragments.add(TimeClockHostFragment.class.getName());
                }
                titles.add(DNBridgeHolder.getBridge().localize("Clock in"));
            }

            // entryMethodSet stays 0 unless the timesheet flag is 1, and then only security option 7 decides
            // "Clock for". With the flag on, only results 0 or 100 allow it.
            int entryMethodSet = 0;
            if(AppSettings.getFeatureFlagTimesheets(context) == 1){
                // A new DataContext is built for this query rather than reusing dataContext.
                entryMethodSet = Employee.checkEntryMethodsInViewset(new DataContext(getApplicationContext()), true);
            }

            // Example: with the timesheet flag on and the viewset check returning 1, Clock for is
            // hidden even if security option 7 is granted. A result of 0 or 100 shows it.
            if(SecurityRole.hasSecurityOption(SecurityRole.SecurityOptionClockInFor, getApplicationContext()) &&
                    (entryMethodSet == 0 || entryMethodSet == 100)) {
                fragments.add(PocketClockForHostFragment.class.getName());
                titles.add(DNBridgeHolder.getBridge().localize("Clock for"));
            }

            if(SecurityRole.hasSecurityOption(SecurityRole.SecurityOptionViewTimeCard, getApplicationContext())) {
                fragments.add("/timecard");
                titles.add(DNBridgeHolder.getBridge().localize("Time Cards"));
            }

            // History
            if(SecurityRole.hasSecurityOption(SecurityRole.SecurityOptionReadHistory, getApplicationContext())) {
                fragments.add(PocketClockListFragment.class.getName());
                titles.add(DNBridgeHolder.getBridge().localize("History"));
            }

            // Team View also needs the device model name, lower-cased, not to contain the excluded
            // word, so those devices skip the map tab even with the security option.
            if(SecurityRole.hasSecurityOption(SecurityRole.SecurityOptionReadWhosHere, getApplicationContext()) && !Build.MODEL.toLowerCase().contains("kindle")) {
                fragments.add(TeamViewMapFragment.class.getName());
                titles.add(DNBridgeHolder.getBridge().localize("Team View"));
            }

        } else if(resolvedContentId.equals(CONTENT_JOBCLOCK_READER)) {
            _actionBarTitle = DNBridgeHolder.getBridge().localize("JobClock Reader");
            // Four pages get four titles, and order pairs them: the first page gets "Collect", the
            // second "Identify", the third "History" and the fourth "Advanced". Reordering one
            // list without the other mislabels the tabs.
            fragments.add("mobile.androidos.views.CollectFragment");
            fragments.add(IdentifyFragmentHost.class.getName());
            fragments.add("mobile.androidos.views.CollectionListFragment");
            fragments.add(JobClockAdvancedListFragment.class.getName());
            titles.add(DNBridgeHolder.getBridge().localize("Collect"));
            titles.add(DNBridgeHolder.getBridge().localize("Identify"));
            titles.add(DNBridgeHolder.getBridge().localize("History"));
            titles.add(DNBridgeHolder.getBridge().localize("Advanced"));

        } else if(resolvedContentId.equals(CONTENT_FIELD_NOTES)) {
            _actionBarTitle = DNBridgeHolder.getBridge().localize("Field Notes");
            fragments.add(FieldNoteEditFragment.class.getName());
            fragments.add(FieldNoteHistoryFragment.class.getName());
            titles.add(DNBridgeHolder.getBridge().localize("Add"));
            titles.add(DNBridgeHolder.getBridge().localize("History"));
        } else if(resolvedContentId.equals(CONTENT_MATERIALS)) {
            _actionBarTitle = DNBridgeHolder.getBridge().localize("Materials");
            fragments.add(MaterialUsageEditFragment.class.getName());
            fragments.add(MaterialUsageHistoryFragment.class.getName());
            titles.add(DNBridgeHolder.getBridge().localize("Add"));
            titles.add(DNBridgeHolder.getBridge().localize("History"));
        } else if(resolvedContentId.equals(CONTENT_BUDGETS)) {
            _actionBarTitle = DNBridgeHolder.getBridge().localize("Budgets");
            fragments.add(BudgetListFragment.class.getName());
            titles.add(DNBridgeHolder.getBridge().localize("Budgets"));
        } else if(resolvedContentId.equals(CONTENT_EXPENSES)) {
            _actionBarTitle = DNBridgeHolder.getBridge().localize("Expenses");
            fragments.add(ExpenseUsageEditFragment.class.getName());
            fragments.add(ExpenseUsageHistoryFragment.class.getName());
            titles.add(DNBridgeHolder.getBridge().localize("Add"));
            titles.add(DNBridgeHolder.getBridge().localize("History"));
        } else if(resolvedContentId.equals(CONTENT_MANAGE)) {
            _actionBarTitle = DNBridgeHolder.getBridge().localize("Manage");
            fragments.add(ManageFragment.class.getName());
            titles.add(DNBridgeHolder.getBridge().localize("Manage"));
        } else if(resolvedContentId.equals(CONTENT_MOBILE_FORMS)) {
            _actionBarTitle = DNBridgeHolder.getBridge().localize("Forms");
            fragments.add(MobileFormsLibraryListFragment.class.getName());
            titles.add(DNBridgeHolder.getBridge().localize("Forms"));
        } else if(resolvedContentId.equals(CONTENT_SCHEDULE)) {
            _actionBarTitle = DNBridgeHolder.getBridge().localize("Schedules");
            fragments.add(ScheduleFragmentHost.class.getName());
            titles.add(DNBridgeHolder.getBridge().localize("Schedules"));
        } else if(resolvedContentId.equals(MODAL_CONTENT_TIMESHEET)) {
            _actionBarTitle = DNBridgeHolder.getBridge().localize("Timesheets");
            fragments.add("/timesheet");
            titles.add(DNBridgeHolder.getBridge().localize("Timesheets"));
        }

        // _actionBarTitle keeps its previous value when no branch above matched.
        actionBar.setTitle(_actionBarTitle);

        // Never record setup, login or current as the activeContent state.
        if (!resolvedContentId.equals(CONTENT_SETUP) &&
                !resolvedContentId.equals(CONTENT_LOGIN) &&
                    !resolvedContentId.equals(CONTENT_CURRENT)) {

            // The same key format is read during restore. Saving here is what makes the next
            // "restore" reopen this page.
            String key = String.format(Locale.US, "%s:%s", AppSettings.getEmployeeGuid(context), "activeContent");
            savedState.setValue(context, key, resolvedContentId);
            _currentContentId = resolvedContentId;

            // The drawer is enabled only for recorded content. Setup and login disable it, which
            // is why the home button handles them separately.
            _navigationDrawerFragment.setDrawerEnabled(true);

        } else {
            _navigationDrawerFragment.setDrawerEnabled(false);
        }

        // Any open drawer is closed so the rebuilt content is visible after a selection.
        if (_navigationDrawerFragment.isDrawerOpen()) {
            _navigationDrawerFragment.toggleDrawer();
        }

        // Refresh the drawer for the current employee
        _navigationDrawerFragment.updateForEmployee();

        // A new adapter is built on each call from the two lists, replacing every page of the
        // previous content.
        ViewPager pager = findViewById(R.id.viewpager);
        ContentPagerAdapter pagerAdapter = new ContentPagerAdapter (getSupportFragmentManager(), fragments, titles, null);
        pager.setAdapter(pagerAdapter);

        // But no need for tabs if we only have one fragment to show
        SlidingTabLayout tabLayout = findViewById(R.id.sliding_tabs);
        tabLayout.setViewPager(pager);

        // The tab strip is hidden only when exactly one page was added. With zero or two or more
        // pages it stays visible.
        if(fragments.size() == 1) {
            tabLayout.setVisibility(View.GONE);
        } else {
            tabLayout.setVisibility(View.VISIBLE);
        }

        // Hide the action bar on login and setup
        if(!resolvedContentId.equals(CONTENT_LOGIN) && !resolvedContentId.equals(CONTENT_SETUP)){
            // The action bar is shown for every content except login and setup, matching the
            // home/up settings above.
            getSupportActionBar().show();
        }
        else{
            getSupportActionBar().hide();
        }
 }

    /**
     * Public so hosted fragments can open or close the drawer without holding the drawer fragment.
     */
    public void toggleDrawer() {
        _navigationDrawerFragment.toggleDrawer();
    }

    /*
     * Allows fragments to hook into back-button pressing. Can be used to
     * provide an override for back-button pressed.
     */
        protected OnBackPressedListener _onBackPressedListener;

    /**
     * Only one listener is held at a time, and each call replaces the previous one. Passing null
     * restores the default back behavior in onBackPressed.
     */
    public void setOnBackPressedListener(OnBackPressedListener onBackPressedListener)
    {
        this._onBackPressedListener = onBackPressedListener;
    }

    public interface OnBackPressedListener {
        void doBack();
    }

    /**
     * A registered listener fully replaces the default back action. The activity does not also
     * call super.
     */
    @Override
    public void onBackPressed()
    {
        if (_onBackPressedListener != null) {
            _onBackPressedListener.doBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy(){
        _onBackPressedListener = null;
        // Unregisters through the drawer fragment's activity, the same object used for
        // registration in onCreate. The listener is cleared first so it is not kept past
        // destruction.
        Objects.requireNonNull(_navigationDrawerFragment.getActivity()).unregisterReceiver(_commandReceiver);
        super.onDestroy();
    }

    /**
     * The activity serves only as the handle passed to LocationHelper.startListening and
     * stopListening. Location updates and provider changes are ignored here.
     */
    public void onLocationChanged(Location location)    {}
    public void onProviderDisabled(String provider)     {}
    public void onProviderEnabled(String provider)      {}
    public void onStatusChanged(String provider, int status, Bundle extras){}
}
