package com.taldavel.mobile.pocketclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.taldavel.host.Launcher;
import com.taldavel.host.Session;
import com.taldavel.mobile.core.ContentActivity;
import com.taldavel.mobile.util.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The meal-break notification info handed to the host at login, clock event, log out and boot. */
@RunWith(RobolectricTestRunner.class)
public class MealBreakNotificationTest {
    @Test
    public void theHostGetsThePolicyAndTodaysEventsAtEachStep() {
        Session.cloud().setEmSetting("autoLogout", "true");
        try {
            ContentActivity content = Session.signIn(Session.WORKER_PIN);
            assertEquals(1, Session.bridge().mealBreakLogIns.size());
            assertEquals(30, Session.bridge().mealBreakLogIns.get(0).getMealBreakDuration());

            // With automatic log-out, the clock-in ends with the employee logged out.
            ClockFlow.clockIn(content);

            assertEquals(1, Session.bridge().mealBreakClockEvents.size());
            assertTrue(Session.bridge().mealBreakClockEvents.get(0).getEventHistory().contains(ClockFlow.GENERAL_LABOR));
            assertEquals(1, Session.bridge().mealBreakLogOuts.size());
        } finally {
            Session.cloud().setEmSetting("autoLogout", "false");
        }
    }

    @Test
    public void aBootWithAnEmployeeSignedInReschedulesLikeALogin() {
        Session.signIn(Session.WORKER_PIN);

        Launcher.context().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(Launcher.context().getPackageName()));
        Launcher.idle();

        assertEquals(2, Session.bridge().mealBreakLogIns.size());
        assertTrue(Session.logTail().contains("MBBR:Boot"));
    }
}
