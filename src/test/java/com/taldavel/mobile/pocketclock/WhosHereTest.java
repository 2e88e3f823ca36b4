package com.taldavel.mobile.pocketclock;

import static com.taldavel.mobile.pocketclock.ClockFlows.MARIA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import com.taldavel.host.Launcher;
import com.taldavel.host.Session;
import com.taldavel.mobile.common.FragmentContainerActivity;
import com.taldavel.mobile.core.ContentActivity;
import com.taldavel.mobilelib.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/** Who's clocked in, from the host's ClockedInList request, and clocking one of them out. */
@RunWith(RobolectricTestRunner.class)
public class WhosHereTest {
    @After
    public void restoreSettings() {
        ClockFlows.restoreSettings();
    }

    @Test
    public void clockingOneOutTakesThemOffTheList() {
        ContentActivity content = Session.signIn(Session.MANAGER_PIN);
        ClockFlows.clockCrewIn(content);

        Session.hostBroadcast(ClockFlows.CLOCK_FOR_PAGE, "navigation", "present", "screen", "ClockedInList");
        ActivityController<FragmentContainerActivity> page = Robolectric.buildActivity(FragmentContainerActivity.class,
                ClockFlows.startedPage(content)).setup();
        Launcher.idle();
        Activity list = page.get();
        assertTrue(Session.shown(list, "Maria Lopez"));
        assertTrue(Session.shown(list, "James Carter"));
        assertTrue(Session.shown(list, "Sofia Reyes"));

        ClockFlows.forgetStarted(list);
        ClockFlows.rowShowing(list.findViewById(android.R.id.list), "Maria Lopez").findViewById(R.id.Button).performClick();
        page.pause().stop();
        Activity confirmation = ClockFlows.next(list);
        assertTrue(Session.shown(confirmation, "Clock out successful!"));
        ClockFlows.waitForSave(confirmation);
        ClockFlows.returnResult(confirmation, list);
        page.restart().resume();
        Launcher.idle();

        assertFalse(Session.shown(list, "Maria Lopez"));
        assertTrue(Session.shown(list, "James Carter"));
        List<String[]> last = ClockFlows.rows("SELECT CostCodeGuid, E2 FROM tb_KnownEvent WHERE EmployeeGuid = '" + MARIA + "' ORDER BY TouchDate DESC");
        assertEquals(com.taldavel.mobile.util.Constants.GUID_CLOCK_OUT, last.get(0)[0]);
        assertEquals("1", last.get(0)[1]);
    }
}
