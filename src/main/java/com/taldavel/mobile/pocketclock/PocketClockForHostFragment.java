/*
 * Wraps a hosted .NET clock view and sends it two kinds of state through the bridge: clocked-in
 * counts for others, read from the local database, and the last sync time from app settings. Both
 * are sent in onStart. While the fragment is resumed, a receiver for the synchronizer's completion
 * broadcast sends the sync time again after each sync.
 */
package com.taldavel.mobile.pocketclock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import com.taldavel.mobile.datamodel.DataContext;
import com.taldavel.mobile.datamodel.KnownEvent;
import com.taldavel.mobile.dotnet.DNBridgeHolder;
import com.taldavel.mobile.dotnet.DNHostFragment;
import com.taldavel.mobile.persistentstate.AppSettings;

import java.util.Date;

// Hosts the .NET ClockForFragment and keeps its sync and clocked-in state up to date.

public class PocketClockForHostFragment extends DNHostFragment
{
    /**
     * Set in onResume and used in onPause, so onPause unregisters the same instance that was
     * registered.
     */
    private BroadcastReceiver _syncCompleteReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Stop monitoring sync completion broadcasts.
        getActivity().unregisterReceiver(_syncCompleteReceiver);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Monitor sync completion broadcasts so we can update the .NET fragment.

        IntentFilter filter = new IntentFilter("com.taldavel.mobile.net.Synchronizer.COMPLETE");
        // A new receiver is built on each resume, replacing the one dropped in the last onPause.
        _syncCompleteReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Update the .NET fragment.
                updateHostedSyncState();
            }
        };

        // The overload that takes RECEIVER_EXPORTED is used only from API 33, which introduced the
        // export flags; older versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= 33)
            getActivity().registerReceiver(_syncCompleteReceiver, filter, Context.RECEIVER_EXPORTED);
        else
            getActivity().registerReceiver(_syncCompleteReceiver, filter);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Update the .NET fragment as part of its creation.
        updateHostedClockedInStateForOthers();
        updateHostedSyncState();
    }

    protected void updateHostedClockedInStateForOthers()
    {
        // Opened here and closed in finally, so the data context is released even if the state
        // lookup throws.
        DataContext dataContext = new DataContext(getContext());
        try
        {
            dataContext.open();

            // The four slots are passed to the bridge in the same order, e.g. {4, 1, 2, 2} sends
            // 4, 1, 2, 2.
            int[] clockedInState = KnownEvent.determineClockedInState(dataContext, getContext());
            int clockedInCount = clockedInState[0];
            int clockedInReportCount = clockedInState[1];
            int pinRequiredCount = clockedInState[2];
            int nonPinRequiredCount = clockedInState[3];

            DNBridgeHolder.getBridge().clockForFragmentSetClockedInStateForOthers(
                getHostedFragment(), clockedInCount,
                clockedInReportCount, pinRequiredCount, nonPinRequiredCount
            );
        }
        finally
        {
            dataContext.close();
        }
    }

    protected void updateHostedSyncState()
    {
        // Only report the sync state once an employee is set.
        if (AppSettings.getEmployeeGuid(getContext()) == null)
            return;

        Date lastSyncDate;
        // Date reads the stored value as milliseconds since the epoch, so 0 gives the epoch
        // instant.
        long lastSync = AppSettings.getLastSyncDate(getContext());
        lastSyncDate = new Date(lastSync);

        DNBridgeHolder.getBridge().clockForFragmentSetSyncState(getHostedFragment(), lastSyncDate);
    }

    @Override
    protected String getHostedClassName() { return "mobile.androidos.views.ClockForFragment"; }
}
