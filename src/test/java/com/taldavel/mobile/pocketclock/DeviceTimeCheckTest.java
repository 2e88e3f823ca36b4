package com.taldavel.mobile.pocketclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.taldavel.host.Session;
import com.taldavel.mobile.common.TimeCheckFragment;
import com.taldavel.mobile.core.ContentActivity;
import com.taldavel.mobile.persistentstate.AppSettings;
import com.taldavel.mobile.util.Extras;
import com.taldavel.mobilelib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

/** A device clock set back before the last launch shows the verify-time page and makes no event. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTimeCheckTest {
    @Test
    public void aClockSetBackShowsVerifyTimeAndMakesNoEvent() {
        ContentActivity content = Session.signIn(Session.WORKER_PIN);
        int sent = Session.cloud().rawEvents().size();
        // The app last ran a day later than the device clock now says.
        AppSettings.setLastLaunchDate(content, new Date(System.currentTimeMillis() + 24 * 3600 * 1000L));

        ClockFlow flow = ClockFlow.present(content, "ClockIn", Extras.create("clockInAnalyticsFeature", "TimeClock"));

        assertTrue(flow.describe(), flow.page() instanceof TimeCheckFragment);
        assertEquals("Verify time", flow.top().getTitle().toString());
        flow.tap(R.id.ButtonListDone);
        assertTrue(flow.done());
        assertEquals(sent, Session.cloud().rawEvents().size());
    }

    @Test
    public void aClockThatMovedOnMovesTheLastLaunchDateForward() {
        ContentActivity content = Session.signIn(Session.WORKER_PIN);
        Date before = new Date(System.currentTimeMillis() - 3600 * 1000L);
        AppSettings.setLastLaunchDate(content, before);

        ClockFlow flow = ClockFlow.present(content, "ClockIn", Extras.create("clockInAnalyticsFeature", "TimeClock"));

        assertTrue(flow.describe(), !flow.done());
        assertTrue(AppSettings.getLastLaunchDate(content).after(before));
    }
}
