package com.taldavel.mobile.synchronization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.taldavel.host.Launcher;
import com.taldavel.host.Session;
import com.taldavel.mobile.datamodel.DataContext;
import com.taldavel.mobile.persistentstate.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** After a clock event the NetworkScheduler sends the time records at once. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundSendTest {
    @Test
    public void clockEventIsSentInTheBackground() {
        Session.signIn(Session.WORKER_PIN);
        assertEquals(1, AppSettings.getSendAfterClockIn(Launcher.context()));
        String event = ManualSyncTest.recordClockIn();

        NetworkScheduler.getInstance().trySendForClockEvent();
        Session.waitUntil("the background send", () -> ManualSyncTest.cloudHasEvent(event)
                && !NetworkScheduler.getInstance().hasPendingOperations());

        DataContext dc = new DataContext(Launcher.context());
        dc.open();
        assertTrue(dc.fetchSyncNeededGuids("KnownEvent").isEmpty());
        dc.close();
        assertEquals(AppSettings.getEmployeeGuid(Launcher.context()).toUpperCase(),
                Session.cloud().rawEvents().stream().filter(e -> event.equalsIgnoreCase(e.get("guid"))).findFirst().get().get("employeeGuid").toUpperCase());
    }
}
