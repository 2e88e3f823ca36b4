/*
 * Base class for the setup screens that watches for the synchronizer's completion broadcast and
 * turns it into the next setup step. A receiver is registered while the fragment is resumed. Each
 * broadcast is handed to a new thread, which calls provisionComplete or syncComplete depending on
 * the intent's provision flag. Success ends in proceedToLogin, which finishes the hosting activity
 * with RESULT_OK, while failures are shown as dialogs. Because these handlers run off the main
 * thread, the UI steps are posted with runOnUiThread, and most of them recheck that an activity is
 * still attached.
 */
package com.taldavel.mobile.setup;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.taldavel.mobile.common.SimpleDialogFragment;
import com.taldavel.mobile.dotnet.DNBridgeHolder;
import com.taldavel.mobile.persistentstate.AppSettings;
import com.taldavel.mobile.synchronization.HttpUtil;
import com.taldavel.mobile.synchronization.SyncDialogFragment;
import com.taldavel.mobile.synchronization.Synchronizer;
import com.taldavel.mobile.util.AnalyticsHelper;
import com.taldavel.mobile.util.Misc;
import com.taldavel.mobilelib.R;

public class SetupSyncFragment extends Fragment {

    /**
     * Item id for the Help action, matched in onOptionsItemSelected.
     */
    private static final int MENU_ID_HELP = 2;

    /**
     * Replaced with a new receiver on each onResume and unregistered in onPause, so it is
     * registered only while the fragment is resumed.
     */
    protected BroadcastReceiver _receiver;

    /**
     * Final success step: records the welcome feature in analytics, hides the keyboard if an
     * activity is attached, then finishes the activity through proceedToLogin.
     */
    private void continueAfterSetup() {
        //Note feature on analytics.
        AnalyticsHelper.complete(getContext(), AnalyticsHelper.ANALYTICS_FEATURE_WELCOME, AnalyticsHelper.ANALYTICS_PROPERTY_SCREEN);

        //Hide soft keyboard.
        Activity activity = getActivity();
        if(activity != null) {
            hideSoftKeyboard(activity);
        }

        //Proceed to login
        proceedToLogin();
    }

    /**
     * The keyboard is hidden from the focused view's window; with no focused view it is left as it
     * is.
     */
    private static void hideSoftKeyboard(Activity activity) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View focusedView = activity.getCurrentFocus();
        if (focusedView != null) {
            inputMethodManager.hideSoftInputFromWindow(focusedView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Runs on the worker thread started by the receiver. A missing errorCode defaults to 0, which
     * means success, and a missing provision flag sends the result to syncComplete.
     */
    private void onSyncComplete(Intent intent) {
        int errorCode = intent.getIntExtra("errorCode", 0);
        int syncPhase = intent.getIntExtra("syncPhase", 0);
        String responseMessages = intent.getStringExtra("responseMessages");
        boolean provisionComplete = intent.getBooleanExtra("provision", false);
        if(provisionComplete) {
            provisionComplete(errorCode, syncPhase, responseMessages);
        }
        else {
            syncComplete(errorCode, syncPhase, responseMessages);
        }
    }

    /**
     * Callable from a worker thread: the dialogs are shown on the UI thread. The activity is read
     * again inside the runnable because the fragment may detach between posting and running. Both
     * dialogs can appear, one for a non-zero code and one for a non-empty message.
     */
    private void showSyncError(int errorCode, String errorMessage) {
        Activity activity = getActivity();
        if(activity == null) {
            return;
        }
        activity.runOnUiThread(() -> {
            FragmentActivity runnableActivity = getActivity();
            if(runnableActivity == null) {
                return;
            }
            if(errorCode != 0) {
                //Display an error dialog.
                String errorString = Misc.generateErrorMessage(errorCode);
                SimpleDialogFragment.newInstance(errorString).show(runnableActivity.getSupportFragmentManager(), null);
            }

            if(errorMessage != null && errorMessage.length() > 0) {
                SimpleDialogFragment.newInstance(errorMessage).show(runnableActivity.getSupportFragmentManager(), null);
            }
        });
    }

    // region Fragment Members

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //The setup fragments share these potential menu items.
        setHasOptionsMenu(true);

        //Reattach SyncDialogFragment, if necessary.
        Synchronizer activeSynchronizer = Synchronizer.ActiveInstance;
        if( activeSynchronizer != null) {
            SyncDialogFragment syncDialogFragment = new SyncDialogFragment();
            syncDialogFragment.show(getFragmentManager(), null);
            activeSynchronizer.setStatusDelegate(syncDialogFragment);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // The help icon is tinted with the inactive tab text color, and the title goes through the
        // bridge's localize call.
        int colorInt = ContextCompat.getColor(getContext(), R.color.inactiveTabText);

        MenuItem menuItem = menu.add(Menu.NONE, MENU_ID_HELP, Menu.NONE, DNBridgeHolder.getBridge().localize("Help"));
        menuItem.setIcon(Misc.getDrawableOfColor(getContext(), R.drawable.ic_help_outline_24, colorInt));
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Returning true consumes the Help selection; any other id returns false so other handlers
        // can take it.
        if (id == MENU_ID_HELP) {
            DNBridgeHolder.getBridge().presentBlazorComponent("/help", getActivity());
            return true;
        }
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume; broadcasts sent while the fragment is paused
        // are not received here.
        getActivity().unregisterReceiver(_receiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Add a listener for the sync complete broadcast
        final IntentFilter syncCompleteFilter = new IntentFilter("com.taldavel.mobile.net.Synchronizer.COMPLETE");
        // onReceive runs on the main thread, so each broadcast is handled on a new thread. The
        // handlers therefore run off the main thread, which is why they post their UI steps with
        // runOnUiThread.
        _receiver = new BroadcastReceiver() {
            public void onReceive(Context context, final Intent intent) {
                (new Thread() {
                    public void run() {
                        onSyncComplete(intent);
                    }
                }).start();
            }
        };

        // API 33 and later take the export flag directly; older versions go through ContextCompat.
        // Either way, RECEIVER_NOT_EXPORTED keeps the receiver from being reachable by other apps.
        if (Build.VERSION.SDK_INT >= 33) {
            getActivity().registerReceiver(_receiver, syncCompleteFilter, Context.RECEIVER_NOT_EXPORTED);
        }
        else {
            ContextCompat.registerReceiver(getActivity(), _receiver, syncCompleteFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
    }

    // endregion Fragment Members

    // region Sync

    public void proceedToLogin() {
        // Finishing with RESULT_OK returns control to the activity that started this setup screen.
        // The activity is rechecked inside the runnable because it may be gone by the time the
        // runnable runs.
        Activity activity = getActivity();
        if(activity == null) {
            return;
        }
        activity.runOnUiThread(() -> {
            Activity runnableActivity = getActivity();
            if(runnableActivity != null) {
                runnableActivity.setResult(Activity.RESULT_OK, null);
                runnableActivity.finish();
            }
        });
    }

    /**
     * Called with a provisioning result on the receiver's worker thread. On success the company
     * guid is fetched with the stored credentials and saved, and one of three paths follows. With
     * zero activated apps, a license message is shown and setup stays on this screen. With
     * segmentation disabled (value 0), a sync is started under a new progress dialog instead of
     * finishing. Otherwise setup completes. Any non-zero code goes to showSyncError.
     */
    public void provisionComplete(Integer errorCode, Integer syncPhase, String responseMessages) {

        //If the activation code was successfully handled by the API,
        //look up the company guid and store it in CloudServiceCompanyGuid
        if( 0 == errorCode ) {

            //Retrieve the company guid using the saved activation token
            String companyGuid = HttpUtil.retrieveCompanyGuidWithStoredCredentialsSync(getContext());
            AppSettings.setCloudServiceCompanyGuid(getContext(), companyGuid);

            //If there are no activated users for this device, inform the user.
            if( 0 == AppSettings.getActivatedAppCount(getContext()) ) {
                getActivity().runOnUiThread(() -> Misc.showMessage(getActivity(), "There are no available licenses for TaldaVel Mobile. Please contact your office for assistance."));
            }

            //If segmentation is disabled, perform a manual sync before proceeding.
            else if(0 == AppSettings.getSegmentationEnabled(getContext())) {
                // The fragment manager and context are read before posting and captured by the
                // runnable.
                FragmentManager fragmentManager = getFragmentManager();
                Context serviceContext = getContext();
                getActivity().runOnUiThread(() -> {
                    SyncDialogFragment syncDialogFragment = new SyncDialogFragment();
                    syncDialogFragment.show(fragmentManager, null);
                    Synchronizer.syncNoNetworkCheck(serviceContext, syncDialogFragment, null);
                });
            }

            //Proceed to log in.
            else {
                continueAfterSetup();
            }
        }

        else {
            //Display an error dialog.
            showSyncError(errorCode, responseMessages);
        }
    }

    public void syncComplete(Integer errorCode, Integer syncPhase, String responseMessages) {
        // Code 216 is accepted alongside 0 and lets setup complete; any other code is shown as an
        // error.
        if(errorCode == 0 || errorCode == 216) {
            //Proceed to log in.
            Activity activity = getActivity();
            if(activity != null) {
                // continueAfterSetup is posted to the UI thread because this method runs on the
                // receiver's worker thread.
                activity.runOnUiThread(this::continueAfterSetup);
            }
        }

        else {
            //Display an error dialog.
            showSyncError(errorCode, responseMessages);
        }
    }

    // endregion Sync
}
