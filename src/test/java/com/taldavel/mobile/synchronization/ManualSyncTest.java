package com.taldavel.mobile.synchronization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.taldavel.host.Launcher;
import com.taldavel.host.Session;
import com.taldavel.mobile.core.ContentActivity;
import com.taldavel.mobile.datamodel.DataContext;
import com.taldavel.mobile.datamodel.Employee;
import com.taldavel.mobile.datamodel.Jobsite;
import com.taldavel.mobile.datamodel.KnownEvent;
import com.taldavel.mobile.persistentstate.AppSettings;
import com.taldavel.mobile.util.Misc;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

/** The manual sync the host's time clock asks for; and the pruning of a full sync. */
@RunWith(RobolectricTestRunner.class)
public class ManualSyncTest {
    static final String TIME_CLOCK = "mobile.androidos.views.TimeClockFragment";
    static final String RIVERSIDE = "80488FDD-15C0-4B19-91AE-D71478206C12";
    static final String FRAMING = "9DE01EDB-52E0-44BE-A088-DFE8959219C6";

    /** Records a clock-in of the signed-in employee as the clock-in pages do; returns its guid. */
    static String recordClockIn() {
        DataContext dc = new DataContext(Launcher.context());
        dc.open();
        String employee = AppSettings.getEmployeeGuid(Launcher.context());
        String guid = KnownEvent.insertNew(dc, employee, employee, RIVERSIDE, FRAMING, new ArrayList<>(), new Date(),
                Misc.getDeviceTimezoneOffset(), null, null, null, null, 0).getGuid();
        dc.close();
        return guid;
    }

    static boolean cloudHasEvent(String guid) {
        for (Map<String, String> event : Session.cloud().rawEvents())
            if (guid.equalsIgnoreCase(event.get("guid")))
                return true;
        return false;
    }

    private static void syncFromTheTimeClock() {
        final int[] completed = {0};
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                completed[0]++;
            }
        };
        Launcher.context().registerReceiver(receiver, new IntentFilter("com.taldavel.mobile.net.Synchronizer.COMPLETE"), Context.RECEIVER_NOT_EXPORTED);
        Session.hostBroadcast(TIME_CLOCK, "command", "sync");
        Session.waitUntil("the sync", () -> completed[0] > 0);
        Launcher.context().unregisterReceiver(receiver);
        Launcher.idle();
    }

    @Test
    public void syncSendsUnsentRecordsReceivesANewEmployeeAndShowsTheResult() {
        ContentActivity content = Session.signIn(Session.WORKER_PIN);
        String event = recordClockIn();
        String employee = Session.cloud().addEmployee("Lee", "Park", "1102", "8642");
        try {
            Session.bridge().timeClockLastSyncTime = null;

            syncFromTheTimeClock();

            assertTrue(cloudHasEvent(event));
            DataContext dc = new DataContext(Launcher.context());
            dc.open();
            assertNotNull(Employee.fetchWithGuid(dc, employee));
            assertTrue(dc.fetchSyncNeededGuids("KnownEvent").isEmpty());
            dc.close();
            assertNotNull(Session.bridge().timeClockLastSyncTime);
            assertEquals(AppSettings.getLastSyncDate(Launcher.context()), Session.bridge().timeClockLastSyncTime.getTime());
            assertFalse(Session.bridge().timeClockClockedInSyncState);
            assertTrue(Session.shown(content, TIME_CLOCK));
        } finally {
            Session.cloud().removeEntity(employee);
        }
    }

    @Test
    public void fullSyncRemovesEntitiesThePacketDidNotCarry() {
        String yard = Session.cloud().putEntity("sites", "<site guid=\"0D6A3F4E-6C55-4E0B-9A3B-5E3B8C1F7A21\"><number>J-900</number><name>Temporary Yard</name></site>");
        Session.signIn(Session.WORKER_PIN);
        Session.cloud().removeEntity(yard);
        DataContext dc = new DataContext(Launcher.context());
        dc.open();
        assertNotNull(Jobsite.fetchWithGuid(dc, yard));
        dc.close();

        // a full refresh, as command 11113 asks for
        AppSettings.setLastRefreshDate(Launcher.context(), null);
        syncFromTheTimeClock();

        dc = new DataContext(Launcher.context());
        dc.open();
        assertNull(Jobsite.fetchWithGuid(dc, yard));
        assertNotNull(Jobsite.fetchWithGuid(dc, RIVERSIDE));
        dc.close();
    }
}
