/*
 * Hosts a bridged move screen and reassigns a JobClock from its current jobsite to another.
 * onHostedCommand forwards the move action to onPerformMove, which reads the serial and target
 * location. It calls the static performMove with a proxy that sends the resulting text through the
 * bridge to the hosted fragment. performMove closes the active assignment and opens a new one, or
 * reports failure without writing.
 */
package com.taldavel.mobile.jobclockreader;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.taldavel.mobile.datamodel.AssignedDevice;
import com.taldavel.mobile.datamodel.DataContext;
import com.taldavel.mobile.datamodel.Jobsite;
import com.taldavel.mobile.dotnet.DNBridgeHolder;
import com.taldavel.mobile.dotnet.DNDataService;
import com.taldavel.mobile.dotnet.DNHostFragment;
import com.taldavel.mobile.persistentstate.AppSettings;
import com.taldavel.mobile.util.Misc;

import java.util.Date;

public class MoveFragmentHost extends DNHostFragment
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	protected boolean onHostedCommand(Intent intent) {

		if (super.onHostedCommand(intent)) {
			return true;
		}

		String action = intent.getStringExtra("action");

		if (action.equals(MoveCommandName)) {
			onPerformMove(intent);
			return true;
		}
		return false;
	}

	protected void onPerformMove(Intent intent)
	{
		String jobClockSerial = intent.getStringExtra(MoveCommandArgSerialKey);
		// Uppercased because it is used as the Jobsite guid; the extra must be present or
		// toUpperCase throws.
		String jobsiteId = intent.getStringExtra(MoveCommandArgLocationIdKey).toUpperCase();

		IConfirmMessage proxy = new IConfirmMessage() {
            @Override
            public void setConfirmMessage(String message) {
				DNBridgeHolder.getBridge().moveFragmentSetConfirmMessage(
						getHostedFragment(), message);
			}
        };

		performMove(jobClockSerial, jobsiteId, getContext(), proxy);
	}

	public static String MoveCommandName = "COMMAND_PERFORM_MOVE";
	public static String MoveCommandArgLocationIdKey = "locationId";
	public static String MoveCommandArgSerialKey = "jobClockSerial";

	public static void performMove(String jobClockSerial, String locationId, Context context, IConfirmMessage proxy)	 {

		DataContext dc = new DataContext(context);
		dc.open();

		Jobsite jobsite = Jobsite.findJobsiteWithJobClock(dc, jobClockSerial, new Date());
		String assignedDeviceGuid = AssignedDevice.findActiveAssignedDeviceGuid(dc, jobClockSerial, new Date(), 1);

		// A move happens only if the serial has both a current jobsite and an active assignment;
		// otherwise just the failure text is sent.
		if (jobsite != null && assignedDeviceGuid != null) {

			Date assignDate = new Date();
			// Release is one second before the new assignment, e.g. assign 12:00:00 gives release
			// 11:59:59, so the old and new intervals do not overlap.
			Date releaseDate = new Date(assignDate.getTime() -1000);

			// release previous assignment

			AssignedDevice ad = AssignedDevice.fetchWithGuid(dc, assignedDeviceGuid);
			ad.setReturnedDate(releaseDate);
			ad.save(dc, true);

			// assign to new jobsite

			AssignedDevice.insertNew(dc, locationId, ad.getSerialNumber(), assignDate);
			// The cast assumes the target Jobsite exists; a missing one makes the next line throw.
			Jobsite newJobsite = (Jobsite)dc.fetchEntityWithGuid("Jobsite", locationId);
			newJobsite.updateStatusNotSynced();
			newJobsite.save(dc);
			// The jobsite name is formatted with entity view settings of kind 2.
			String jobsiteName = newJobsite.getDescription(AppSettings.getEntityViewSettings(context, 2));

			// show confirmation

			String template = DNBridgeHolder.getBridge().localize("The JobClock has been assigned to {0} as of {1}",
					jobsiteName, Misc.getNiceTime(System.currentTimeMillis(), context));
			proxy.setConfirmMessage(template);

			// A new DataContext is passed rather than dc, which is closed just after.
			DNDataService.updateJobClocks(context, new DataContext(context));
		} else {
			proxy.setConfirmMessage("There was a problem moving the JobClock");
		}

		// The shared close covers both branches, but it is skipped if any step above throws.
		dc.close();
	}

	// DNHostFragment overrides
	// ------------------------------------------------------------------------------------------------
	//

	@Override
	protected String getHostedClassName()
	{
		return "mobile.androidos.views.MoveFragment";
	}
}
