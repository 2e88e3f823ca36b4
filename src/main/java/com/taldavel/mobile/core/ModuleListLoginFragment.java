/*
 * Handles a PIN sign-in from a hosted view by looking the employee up locally, and falls back to a
 * network sync when the PIN is not found. onHostedCommand routes a "signIn" command to
 * onCommandSignIn, which calls attemptLogin. If that fails and the device is online, it saves the
 * PIN, shows a sync dialog and starts a sync. The sync-complete broadcast is received only between
 * onResume and onPause; it runs synchronizerSyncComplete, which retries the saved PIN once and
 * then clears it. A successful login sets the current employee, updates crumbing, notification and
 * analytics state, then switches the activity to content.
 */
package com.taldavel.mobile.core;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.taldavel.mobile.CoreApplication;
import com.taldavel.mobile.common.FragmentContainerActivity;
import com.taldavel.mobile.datamodel.DataContext;
import com.taldavel.mobile.datamodel.Employee;
import com.taldavel.mobile.dotnet.DNBridgeHolder;
import com.taldavel.mobile.dotnet.DNHostFragment;
import com.taldavel.mobile.geotrakker.CrumbService;
import com.taldavel.mobile.persistentstate.AppSettings;
import com.taldavel.mobile.synchronization.SyncDialogFragment;
import com.taldavel.mobile.synchronization.Synchronizer;
import com.taldavel.mobile.util.AnalyticsHelper;
import com.taldavel.mobile.util.Base64;
import com.taldavel.mobile.util.LogFile;
import com.taldavel.mobile.util.MealBreakNotifier;
import com.taldavel.mobile.util.Misc;

import java.time.LocalDateTime;
import java.util.Calendar;

public class ModuleListLoginFragment extends DNHostFragment {
	private static final int MY_PERMISSIONS_REQUEST_POST_NOTIFICATIONS = 2;
	private BroadcastReceiver _receiver;
	/**
	 * Set only while a sync started by a failed sign-in is pending; when it is null,
	 * synchronizerSyncComplete returns at once, so other syncs never trigger a login.
	 */
	private String _retryPin;

	/**
	 * Opens its own DataContext and closes it on both paths; returns true only when a matching
	 * employee exists, and a null lookup leaves every setting untouched.
	 */
	private boolean attemptLogin(String pin) {
		DataContext dc = new DataContext(getContext());
		dc.open();
		Employee emp = Employee.fetchWithPin(dc, pin);
		if (emp != null) {
			AppSettings.setCurrentEmployee(getContext(), emp, dc);
			AppSettings.verifyStateInfo(getContext(), dc, getActivity());

			//Re-enable crumbing on sign-on if crumbing is enabled for the employee
			if (CrumbService.isCrumbingEnabledForEmployee(getContext()))
				CoreApplication.getCoreApplication().crumbEngineHandleLoginEvent(true);
			else {
				CoreApplication.getCoreApplication().crumbEngineTurnOff();
			}

			// Refreshes the company name at most once per 30 days: a last attempt 31 days ago
			// passes the check, one 10 days ago does not. The timestamp is saved before the bridge
			// call, so a failed update waits another 30 days.
			if (AppSettings.getCompanyNameLastUpdateAttempt(getContext()) == null || LocalDateTime.now().minusDays(30).isAfter(AppSettings.getCompanyNameLastUpdateAttempt(getContext()))) {
				AppSettings.setCompanyNameLastUpdateAttempt(getContext(), LocalDateTime.now());
				DNBridgeHolder.getBridge().updateCompanyName();
			}

			// This permission only exists from API 33; the request is made without waiting for an
			// answer, and login continues either way.
			if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
				requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, MY_PERMISSIONS_REQUEST_POST_NOTIFICATIONS);
			}

			DNBridgeHolder.getBridge().pushTokenServiceHandleUserLogIn();
			MealBreakNotifier.handleUserLogIn(getContext());

			String viewsetCode = "";
			// The id is mapped to a two-letter code used only in the log line below; an id outside
			// 0–4 leaves the code empty.
			int viewsetId = Employee.determineViewset(dc, emp.getGuid());
			switch (viewsetId) {
				case 0:
					viewsetCode = "UN";
					break;
				case 1:
					viewsetCode = "EV";
					break;
				case 2:
					viewsetCode = "SF";
					break;
				case 3:
					viewsetCode = "SE";
					break;
				case 4:
					viewsetCode = "GR";
					break;
			}

			//Here we log an info log item for what class is the employee's ViewSet
			LogFile.i(String.format("LI:%s:VS=%s", AppSettings.getEmployeeGuid(getContext()).substring(0,8), viewsetCode));

			AnalyticsHelper.success(getContext(), AnalyticsHelper.ANALYTICS_FEATURE_SIGN_IN, AnalyticsHelper.ANALYTICS_PROPERTY_SIGN_IN);
			dc.close();

			((ContentActivity) getActivity()).showContent("restore", true);

			return true;
		}

		dc.close();
		return false;
	}

	/**
	 * Runs on every resume. It acts only when the auth token, email and password are all null;
	 * service types 1 and 2 open different reactivation fragments by class name, and any other
	 * type does nothing.
	 */
	private void checkForReactivation() {
		// Check if user needs to Reactivate for any reason
		if (AppSettings.getCloudServiceAuthToken(getContext()) == null && AppSettings.getCloudServiceEmail(getContext()) == null && AppSettings.getCloudServicePassword(getContext()) == null) {
			if (AppSettings.getServiceType(getContext()) == 1) {
				Intent intent = new Intent(getActivity().getApplicationContext(), FragmentContainerActivity.class);
				intent.putExtra("fragmentClassName", "com.taldavel.mobile.reactivation.ReactivateCloudServiceFragment");
				getActivity().startActivity(intent);
			}
			if (AppSettings.getServiceType(getContext()) == 2) {
				Intent intent = new Intent(getActivity().getApplicationContext(), FragmentContainerActivity.class);
				intent.putExtra("fragmentClassName", "com.taldavel.mobile.reactivation.ReactivateTimeSummitConnectFragment");
				getActivity().startActivity(intent);
			}
		}
	}

	private void onCommandSignIn(String pin) {
		// The stored launch date only moves forward; if the device clock is set back, the stored
		// date stays unchanged.
		if (Calendar.getInstance().getTime().getTime() > AppSettings.getLastLaunchDate(getContext()).getTime()) {
			AppSettings.setLastLaunchDate(getContext(), Calendar.getInstance().getTime());
		}

		//First attempt the login.  Then deal with the result.
		if (!attemptLogin(pin)) {
			//Login attempt failed.  See if we can attempt a sync.
			if (Misc.haveInternet(getContext())) {
				// Saved before the sync starts so that the completion broadcast can retry this
				// same PIN.
				_retryPin = pin;

				//Show the sync dialog.
				SyncDialogFragment f = new SyncDialogFragment();
				// The dialog is handed to the sync below, which receives the PIN Base64-encoded.
				f.show(this.getFragmentManager(), "com.taldavel.mobile.core.ContentActivity.SyncDialog");

				//Start the sync with the encoded pin.
				Synchronizer.syncNoNetworkCheck(getContext(), f, Base64.encodeString(pin));
			} else {
				//No internet access.  We can't attempt a synch.
				showError();
			}
		}
	}

	private void showError() {
		AnalyticsHelper.failure(getContext(), AnalyticsHelper.ANALYTICS_FEATURE_SIGN_IN, AnalyticsHelper.ANALYTICS_PROPERTY_SIGN_IN);
		DNBridgeHolder.getBridge().signInFragmentShowError(this.getHostedFragment());
	}

	/**
	 * Retries the saved PIN once. On failure, it tells a database with no PINs apart from a wrong
	 * PIN; the no-PINs message appears only when segmentation is 0. The intent is unused, and the
	 * PIN is cleared in all cases.
	 */
	private void synchronizerSyncComplete(Intent data) {
		if (_retryPin == null)
			return;
		if (!attemptLogin(_retryPin)) {
			//Login failed after the sync we attempted.  Notify the user.
			DataContext dc = new DataContext(getContext());
			dc.open();
			boolean noPins = !Employee.havePins(dc);
			dc.close();

			//If we have no pins in the database and segmentation is not enabled, inform the user.
			if ((noPins) && (AppSettings.getSegmentationEnabled(getContext()) == 0))
				Misc.showMessage(getActivity(), "Your office has not set up any Employee PINs. Contact your office for further instructions.");
			else
				showError();
		}

		//Null out the retry pin.
		_retryPin = null;
	}

	@Override
	protected boolean onHostedCommand(Intent cmd) {
		// The base class gets first pick of each command; the action match is case-insensitive.
		if (super.onHostedCommand(cmd))
			return true;

		String action = cmd.getStringExtra("action");
		if (action.equalsIgnoreCase("signIn")) {
			//Attempt to do a sign in.
			onCommandSignIn(cmd.getStringExtra("pin"));
			return true;
		}

		return false;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pairs with the registration in onResume; each resume makes a new receiver, so this
		// removes exactly the one registered.
		getActivity().unregisterReceiver(_receiver);
	}

	@Override
	public void onResume() {
		super.onResume();
		checkForReactivation();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.taldavel.mobile.net.Synchronizer.COMPLETE");

		_receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals("com.taldavel.mobile.net.Synchronizer.COMPLETE"))
					synchronizerSyncComplete(intent);
			}
		};

		//From API 33 on, the receiver is registered with an explicit export flag.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			// RECEIVER_NOT_EXPORTED limits delivery to broadcasts from within the app.
			getActivity().registerReceiver(_receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			getActivity().registerReceiver(_receiver, filter);
		}
	}

	@Override
	protected String getHostedClassName() {
		// Class name of the hosted view; showError passes this hosted fragment to the bridge to
		// display failures.
		return "mobile.androidos.views.SignInFragment";
	}
}
