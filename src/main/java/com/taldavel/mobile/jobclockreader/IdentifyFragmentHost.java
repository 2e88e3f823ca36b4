/*
 * Hosts a bridged identify screen and turns its assign command into a local database write.
 * onHostedCommand lets the base class handle a command first, then routes the assign action to
 * performAssign. performAssign wraps bridge calls in an IAssignProxy and hands it to the static
 * assignClock. A screen dismissal that arrives before the fragment is started is held in
 * _screenDismissed, and onStart replays it and clears it.
 */
package com.taldavel.mobile.jobclockreader;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;

import com.taldavel.mobile.datamodel.DataContext;
import com.taldavel.mobile.datamodel.Jobsite;
import com.taldavel.mobile.dotnet.DNBridgeHolder;
import com.taldavel.mobile.dotnet.DNDataService;
import com.taldavel.mobile.dotnet.DNHostFragment;

import java.util.Date;
import java.util.Locale;

public class IdentifyFragmentHost extends DNHostFragment
{
	/**
	 * Holds at most one pending dismissal; a second one arriving before onStart overwrites the
	 * first.
	 */
	private ScreenDismissInfo _screenDismissed;

	private static class ScreenDismissInfo
	{
		public Fragment fragment;
		public String screen;
		public String extras;

		public ScreenDismissInfo(Fragment fragment, String screen, String extras)
		{
			this.fragment = fragment;
			this.screen = screen;
			this.extras = extras;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	protected boolean onHostedCommand(Intent intent)
	{
		// Base-class commands take precedence, so only actions the base class declines reach the
		// assign check.
		if (super.onHostedCommand(intent))
		{
			return true;
		}

		// The intent must carry an "action" extra; without it this is null and the equals call
		// below throws.
		String action =  intent.getStringExtra("action");

		if (action.equals(AssignCommandName))
		{
			performAssign(intent);
			return true;
		}

		return false;
	}

	@Override
	public void onStart()
	{
		super.onStart();

		if (_screenDismissed != null)
		{
			// The dismissal is replayed only now that the fragment is started; clearing it
			// afterwards stops it being replayed on the next onStart.
			super.viewModelScreenDismissed(_screenDismissed.fragment, _screenDismissed.screen, _screenDismissed.extras);
			_screenDismissed = null;
		}
	}

	// Assign
	// ------------------------------------------------------------------------------------------------
	//
	public static String AssignCommandName = "COMMAND_ASSIGN";
	public static String AssignCommandArgLocationIdKey = "locationId";
	public static String AssignCommandArgLocationNameKey = "locationName";

	protected void performAssign(Intent intent)
	{
		// The id is uppercased because it is used as the Jobsite guid, e.g. "ab12" becomes "AB12";
		// the extra must be present or toUpperCase throws.
		String locationId = intent.getStringExtra(AssignCommandArgLocationIdKey).toUpperCase();
		String locationName = intent.getStringExtra(AssignCommandArgLocationNameKey);

		// Each proxy call goes through the bridge to whichever fragment is hosted at the time of
		// the call.
		assignClock(getContext(), locationId, locationName, new IAssignProxy() {
			@Override
			public String getJobClockSerial() {
				return DNBridgeHolder.getBridge().identityFragmentGetJobClockSerial(getHostedFragment());
			}

			@Override
			public void setIdentifyMessage(String value) {
				DNBridgeHolder.getBridge().identityFragmentSetIdentityMessage(getHostedFragment(), value);
			}

			@Override
			public void setIsAssignVisible(boolean value){
				DNBridgeHolder.getBridge().identityFragmentSetIsAssignVisible(getHostedFragment(), value );
			}
		});
	}

	/**
	 * Reads the serial, inserts an assignment row dated now, marks the jobsite not synced and
	 * saves it, then updates the screen and triggers a JobClock update.
	 */
	public static void assignClock(Context context, String locationId, String locationName, IAssignProxy proxy)
	{
		String serial = proxy.getJobClockSerial();

		DataContext dataContext = new DataContext(context);
		dataContext.open();
		Jobsite.insertNewAssignedDevice(dataContext, locationId, serial, new Date());
		// The cast assumes a Jobsite with this guid exists; a missing one makes the next line
		// throw.
		Jobsite jobsite = (Jobsite)dataContext.fetchEntityWithGuid("Jobsite", locationId);
		jobsite.updateStatusNotSynced();
		jobsite.save(dataContext);
		dataContext.close();

		String message = String.format(Locale.US, "This JobClock has been assigned to %s", locationName);
		proxy.setIdentifyMessage(message);
		proxy.setIsAssignVisible(false);

		// A new DataContext is passed because the one above is already closed.
		DNDataService.updateJobClocks(context, new DataContext(context));
	}

	@Override
	protected void viewModelScreenDismissed(Fragment fragment, String screen, String extras)
	{
		// Forwarded when started, otherwise deferred until onStart hands it to the base class.
		if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED))
		{
			super.viewModelScreenDismissed(fragment, screen, extras);
			return;
		}
		_screenDismissed = new ScreenDismissInfo(fragment, screen, extras);
	}

	// DNHostFragment overrides
	// ------------------------------------------------------------------------------------------------
	//
	@Override
	protected String getHostedClassName()
	{
		// This class name tells the base class which view to host.
		return "mobile.androidos.views.IdentifyFragment";
	}
}
