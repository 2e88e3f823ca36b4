package com.taldavel.mobile.pocketclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import com.taldavel.host.Session;
import com.taldavel.mobile.core.ContentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Time Clock home gets the employee's state, meal policy and sync state through the host's calls. */
@RunWith(RobolectricTestRunner.class)
public class TimeClockHomeTest {
    @Test
    public void theHomePageIsToldTheMealPolicySyncStateAndClockedInState() {
        ContentActivity content = Session.signIn(Session.WORKER_PIN);

        assertSame(Session.hostScreen(ClockFlow.TIME_CLOCK), Session.bridge().timeClockFragment);
        assertEquals(30, Session.bridge().timeClockMealBreakInfo.getMealBreakDuration());
        assertEquals("Your meal break is not over yet.", Session.bridge().timeClockMealBreakInfo.getClockInEarlyMessage());
        assertFalse(Session.bridge().timeClockClockedInSyncState);
        assertNotNull(Session.bridge().timeClockLastSyncTime);

        ClockFlow.clockIn(content);

        assertEquals("ClockedIn", Session.bridge().timeClockSiteHubName);
        assertEquals("Riverside Medical Center", Session.bridge().timeClockWorkSiteName);
        assertEquals("01-100 (General Labor)", Session.bridge().timeClockClockedInSerial);
        assertEquals(ClockFlow.RIVERSIDE, Session.bridge().timeClockWhere);
    }
}
