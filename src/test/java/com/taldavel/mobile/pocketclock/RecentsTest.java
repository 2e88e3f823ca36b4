package com.taldavel.mobile.pocketclock;

import static com.taldavel.mobile.pocketclock.ClockFlows.JAMES;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import com.taldavel.host.Screen;
import com.taldavel.host.Session;
import com.taldavel.mobile.core.ContentActivity;
import com.taldavel.mobile.dotnet.DNDataService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** An employee picked in the ClockFor page's employee chooser comes first among the recents. */
@RunWith(RobolectricTestRunner.class)
public class RecentsTest {
    private static final String CHOOSE_ONE = "{\"Bools\":{\"multipleEmployee\":false,\"allowChooseGroup\":true}}";

    @After
    public void restoreSettings() {
        ClockFlows.restoreSettings();
    }

    private static Activity presentEmployeeChooser(ContentActivity content) {
        ClockFlows.forgetStarted(content);
        Session.hostBroadcast(ClockFlows.CLOCK_FOR_PAGE, "navigation", "present", "screen", "EmployeeChooser", "extras", CHOOSE_ONE);
        return ClockFlows.next(content);
    }

    @Test
    public void pickedEmployeeIsListedFirstAmongTheRecents() {
        ContentActivity content = Session.signIn(Session.MANAGER_PIN);

        Activity menu = presentEmployeeChooser(content);
        ClockFlows.tapRow(menu.findViewById(android.R.id.list), "Employees");
        Activity chooser = ClockFlows.next(menu);
        ListView list = chooser.findViewById(android.R.id.list);
        ClockFlows.tapRow(list, "All employees");
        Activity members = ClockFlows.next(chooser);
        ClockFlows.tapRow(members.findViewById(android.R.id.list), "James Carter");
        assertTrue(members.isFinishing());
        ClockFlows.returnResult(members, chooser);
        assertTrue(chooser.isFinishing());
        ClockFlows.returnResult(chooser, menu);
        assertTrue(menu.isFinishing());
        ClockFlows.returnResult(menu, content);
        assertEquals("EmployeeChooser", Session.bridge().lastDismissedScreen);
        assertTrue(Session.bridge().lastDismissedExtras.toUpperCase().contains(JAMES));

        assertEquals(JAMES, DNDataService.FetchRecentEmployees().get(0).getEmployeeId().toUpperCase());
        Activity again = presentEmployeeChooser(content);
        ClockFlows.tapRow(again.findViewById(android.R.id.list), "Recents");
        Activity recents = ClockFlows.next(again);
        assertTrue(Session.shown(recents, "James Carter"));
    }
}
