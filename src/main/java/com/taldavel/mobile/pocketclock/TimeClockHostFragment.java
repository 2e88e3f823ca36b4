/*
 * Hosts a time-clock screen that runs on the other side of the DNBridgeHolder bridge, named by
 * getHostedClassName, and feeds it local data. Each update method opens its own DataContext, reads
 * events or the meal policy, passes the result to the matching bridge setter along with
 * getHostedFragment(), and closes the context in a finally block. onStart refreshes every kind of
 * state, but only when an employee GUID is stored. onResume registers a receiver for the
 * sync-complete broadcast, which refreshes meal-break and sync state. onPause unregisters that
 * receiver, so the two lifecycle methods must stay paired.
 */
package com.taldavel.mobile.pocketclock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import com.taldavel.mobile.datamodel.CostCode;
import com.taldavel.mobile.datamodel.DataContext;
import com.taldavel.mobile.datamodel.DataTypeItem;
import com.taldavel.mobile.datamodel.Employee;
import com.taldavel.mobile.datamodel.FieldNote;
import com.taldavel.mobile.datamodel.KnownEvent;
import com.taldavel.mobile.datamodel.MealPolicy;
import com.taldavel.mobile.dotnet.DNBridgeHolder;
import com.taldavel.mobile.dotnet.DNHostFragment;
import com.taldavel.mobile.dotnet.MealBreakInfo;
import com.taldavel.mobile.persistentstate.AppSettings;
import com.taldavel.mobile.util.Constants;

import java.util.Date;
import java.util.Objects;

public class TimeClockHostFragment extends DNHostFragment {
	
	@Override
	protected void clockInOutDismissed() {
		// Meal-break and clocked-in state are re-read from the database before the superclass
		// handles the dismissal, so the hosted screen reflects the punch that was just made.
		updateHostedMealBreakInfo();
		updateHostedClockedInState();
		super.clockInOutDismissed();
	}
	
	@Override
	protected String getHostedClassName() {
		return "mobile.androidos.views.TimeClockFragment";
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onPause() {
		super.onPause();

		// This unregisters the instance created in the matching onResume. On Android,
		// unregistering a receiver that is not registered throws IllegalArgumentException, so
		// registration and removal must stay in these two callbacks.
		getActivity().unregisterReceiver(_syncCompleteReceiver);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		IntentFilter filter = new IntentFilter("com.taldavel.mobile.net.Synchronizer.COMPLETE");
		// A new receiver is built on every resume and kept in the field, because onPause must
		// unregister this exact instance.
		_syncCompleteReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				updateHostedMealBreakInfo();
				updateHostedSyncState();
			}
		};
		// From API 33 an export flag is passed explicitly with the filter. Older versions use the
		// two-argument overload, which takes no flag.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			getActivity().registerReceiver(_syncCompleteReceiver, filter, Context.RECEIVER_EXPORTED);
		}
		else {
			getActivity().registerReceiver(_syncCompleteReceiver, filter);
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// With no employee stored, none of the hosted state is pushed. updateHostedSyncState
		// repeats this check because the sync receiver also calls it.
		if (AppSettings.getEmployeeGuid(getContext()) != null) {
			updateHostedMealBreakInfo();
			updateHostedClockedInState();
			updateHostedSyncState();

			updateHostedClockedInStateForOthers();
		}
	}
	
	protected void updateHostedClockedInState() {
		DataContext dataContext = new DataContext(getContext());
		try {
			dataContext.open();
			
			// Here null is passed where updateHostedMealBreakInfo passes the meal-break cost code
			// GUID. If no event comes back, nothing is sent and the hosted screen keeps whatever
			// state it had before.
			KnownEvent knownEvent = KnownEvent.getMostRecentEvent(dataContext, AppSettings.getEmployeeGuid(getContext()), null);
			if (knownEvent != null) {
				final String jobsiteDescription = PocketClockViewFragment.getJobsiteText(dataContext, knownEvent.getJobsiteGuid(), getContext());
				CostCode costCode = CostCode.fetchWithGuid(dataContext, knownEvent.getCostCodeGuid());
				
				// Clock-out events and cost codes of type "timestamp" both map to ClockedOut with
				// the label "Out". A timestamp punch therefore never shows the employee as
				// working. The meal-break GUID maps to OnMealBreak with "Break", and any other
				// cost code is ClockedIn with that cost code's text.
				if (knownEvent.getCostCodeGuid().equals(Constants.GUID_CLOCK_OUT) ||
						(costCode != null && Objects.equals(costCode.getType(), "timestamp"))) {
					DNBridgeHolder.getBridge().timeClockFragmentSetClockedInState(getHostedFragment(), "ClockedOut",
							knownEvent.getTouchDate(), jobsiteDescription, "Out", knownEvent.getJobsiteGuid());
				} else if (knownEvent.getCostCodeGuid().equals(Constants.GUID_COST_CODE_MEAL_BREAK)) {
					DNBridgeHolder.getBridge().timeClockFragmentSetClockedInState(getHostedFragment(), "OnMealBreak",
							knownEvent.getTouchDate(), jobsiteDescription, "Break", knownEvent.getJobsiteGuid());
				} else {
					final String costCodeDescription = PocketClockViewFragment.getCostCodeText(dataContext, knownEvent.getCostCodeGuid(), getContext());
					DNBridgeHolder.getBridge().timeClockFragmentSetClockedInState(getHostedFragment(), "ClockedIn",
							knownEvent.getTouchDate(), jobsiteDescription, costCodeDescription, knownEvent.getJobsiteGuid());
				}
			}
		} finally {
			dataContext.close();
		}
	}

	protected void updateHostedClockedInStateForOthers() {
		DataContext dataContext = new DataContext(getContext());
		try {
			dataContext.open();

			// The returned array is read by position: index 0 is clocked in, index 1 is on meal
			// break, and index 2 is clocked out.
			int[] counts = KnownEvent.determineClockedInState(dataContext, getContext());
			int clockedInCount = counts[0];
			int onMealBreakCount = counts[1];
			int clockedOutCount = counts[2];

			DNBridgeHolder.getBridge().timeClockFragmentSetClockedInStateForOthers(getHostedFragment(),
					clockedInCount, onMealBreakCount, clockedOutCount);
		} finally {
			dataContext.close();
		}
	}

	protected void updateHostedMealBreakInfo() {
		DataContext dataContext = new DataContext(getContext());
		try {
			dataContext.open();
			
			// When the employee has no meal policy, null is sent instead of a MealBreakInfo. The
			// hosted screen then receives no meal-break rules at all.
			MealPolicy mealPolicy = Employee.getMealPolicy(dataContext, AppSettings.getEmployeeGuid(getContext()));
			if (mealPolicy != null) {
				MealBreakInfo mealBreakInfo = new MealBreakInfo();
				KnownEvent mostRecentMealBreak = KnownEvent.getMostRecentEvent(dataContext, 
						AppSettings.getEmployeeGuid(getContext()), Constants.GUID_COST_CODE_MEAL_BREAK);
				// The prior location, cost code and equipment are filled in only when a meal-break
				// event exists. Otherwise they keep whatever defaults MealBreakInfo has.
				if (mostRecentMealBreak != null) {
					mealBreakInfo.setPriorLocationGuid(mostRecentMealBreak.getJobsiteGuid());
					mealBreakInfo.setPriorCostCodeGuid(mostRecentMealBreak.getCostCodeGuid());
					mealBreakInfo.setPriorEquipmentGuids(mostRecentMealBreak.getEquipmentGuids());
				}	
				
				mealBreakInfo.setClockInEarlyBehavior(mealPolicy.getClockInEarlyBehavior());
				mealBreakInfo.setClockInEarlyMessage(mealPolicy.getClockInEarlyMessage());
				mealBreakInfo.setMealBreakDuration(mealPolicy.getMealBreakDuration());
				mealBreakInfo.setMealBreakTimeWorkedMinimum(mealPolicy.getMealBreakTimeWorkedMinimum());
				mealBreakInfo.setNotifyBeforeBreak(mealPolicy.getNotifyBeforeBreak());
				mealBreakInfo.setNotifyBeforeBreakEnd(mealPolicy.getNotifyBeforeBreakEnd());
				mealBreakInfo.setNotifyBeforeBreakEndTime(mealPolicy.getNotifyBeforeBreakEndTime());
				mealBreakInfo.setNotifyBeforeBreakTime(mealPolicy.getNotifyBeforeBreakTime());
				mealBreakInfo.setSpecifyMealBreakDuration(mealPolicy.getSpecifyMealBreakDuration());
				
				DNBridgeHolder.getBridge().timeClockFragmentSetMealBreakInfo(getHostedFragment(), mealBreakInfo);
			} else {
				DNBridgeHolder.getBridge().timeClockFragmentSetMealBreakInfo(getHostedFragment(), null);
			}
		} finally {
			dataContext.close();
		}
	}
	
	protected void updateHostedSyncState() {
		if (AppSettings.getEmployeeGuid(getContext()) == null) {
			return;
		}

		DataContext dataContext = new DataContext(getContext());
		try {
			dataContext.open();
			
			// This adds up unsent records of three kinds: known events, field notes and data type
			// items.
			int unsentCount = 
					KnownEvent.getCurtainedUnsentCount(dataContext, getContext()) +
					FieldNote.getCurtainedUnsentCount(dataContext, getContext()) +
					DataTypeItem.getCurtainedUnsentCount(dataContext, getContext());
			
			// also check if there are any unsent sessions
			if (unsentCount <= 0) {
				// The bridge is asked about sessions only when no local records are pending. Only
				// unsentCount > 0 is used later, so one extra count is enough. For example, 0
				// local records plus pending sessions gives 1, which shows as unsent.
				unsentCount += DNBridgeHolder.getBridge().hasUnsentSessions() ? 1 : 0;
			}
			
			// The stored last-sync value goes through the Date(long) constructor, so it is treated
			// as epoch milliseconds.
			DNBridgeHolder.getBridge().timeClockFragmentSetSyncState(getHostedFragment(), (unsentCount > 0), new Date(AppSettings.getLastSyncDate(getContext())));
		} finally {
			dataContext.close();
		}
	}
	
	/**
	 * This is set in onResume and read in onPause. It holds the one receiver registered at a time.
	 */
	private BroadcastReceiver _syncCompleteReceiver;
}
