package com.taldavel.mobile.jobclockreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.taldavel.host.Launcher;
import com.taldavel.host.Session;
import com.taldavel.mobile.core.ContentActivity;
import com.taldavel.mobile.core.ModuleListItem;
import com.taldavel.mobile.datamodel.DataContext;
import com.taldavel.mobilelib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** JobClock Reader tabs, identify and assign, move, Advanced pages, modal collect screens. */
@RunWith(RobolectricTestRunner.class)
public class JobClockReaderTest {
    static final String RIVERSIDE = "80488FDD-15C0-4B19-91AE-D71478206C12";
    static final String OAK_STREET = "9F36635B-FCDA-42ED-A3C6-14627EC144A2";
    /** Assigned to Riverside in company.xml. */
    static final String RIVERSIDE_CLOCK = "JC00012345";

    /** Taps a module in the navigation drawer, as a user does. */
    public static void tapModule(ContentActivity content, String title) {
        ListView list = content.findViewById(R.id.navigation_drawer).findViewById(R.id.ListView);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (title.equals(((ModuleListItem) list.getAdapter().getItem(i)).getTitle())) {
                list.performItemClick(null, i, i);
                Launcher.idle();
                return;
            }
        throw new AssertionError("no module " + title);
    }

    static void openTab(ContentActivity content, int index) {
        ((ViewPager) content.findViewById(R.id.viewpager)).setCurrentItem(index);
        Launcher.idle();
    }

    /** The next activity the app started of that class, skipping others (e.g. permission requests). */
    public static Intent nextStarted(Activity from, Class<?> type) {
        Intent intent;
        while ((intent = shadowOf(from).getNextStartedActivity()) != null)
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName()))
                return intent;
        throw new AssertionError("no " + type.getSimpleName() + " started");
    }

    static List<String> assignedJobsites(String serial) {
        DataContext dc = new DataContext(Launcher.context());
        dc.open();
        Cursor c = dc.select("SELECT EntityGuid FROM tb_AssignedDevice WHERE Type = 1 AND ReturnedDate IS NULL AND SerialNumber = ?", new String[] { serial });
        List<String> guids = new ArrayList<>();
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext())
            guids.add(c.getString(0).toUpperCase());
        c.close();
        return guids;
    }

    public static ContentActivity openReader() {
        ContentActivity content = Session.signIn(Session.MANAGER_PIN);
        tapModule(content, "JobClock Reader");
        return content;
    }

    @Test
    public void identifyAndAssignAJobClockToAJobsite() {
        ContentActivity content = openReader();
        openTab(content, 1);
        Session.bridge().identityJobClockSerial = "JC00077777";

        Session.hostBroadcast("mobile.androidos.views.IdentifyFragment", "command", "COMMAND_ASSIGN",
                "locationId", OAK_STREET.toLowerCase(), "locationName", "Oak Street Apartments");

        assertEquals("This JobClock has been assigned to Oak Street Apartments", Session.bridge().identityMessage);
        assertFalse(Session.bridge().identityAssignVisible);
        assertEquals(List.of(OAK_STREET), assignedJobsites("JC00077777"));
    }

    @Test
    public void theFourTabsAndTheAdvancedPagesOpen() {
        ContentActivity content = openReader();
        for (int i = 0; i < 4; i++)
            openTab(content, i);

        assertTrue(Session.bridge().createdScreenNames.containsAll(List.of("mobile.androidos.views.CollectFragment",
                "mobile.androidos.views.IdentifyFragment", "mobile.androidos.views.CollectionListFragment")));
        assertTrue(Session.shown(content, "Move JobClock"));

        ListView advanced = content.findViewById(android.R.id.list);
        advanced.performItemClick(null, 1, 1);
        Launcher.follow(nextStarted(content, com.taldavel.mobile.common.FragmentContainerActivity.class));
        assertEquals("mobile.androidos.views.RecollectFragment", Session.bridge().lastScreenName);

        advanced.performItemClick(null, 0, 0);
        Launcher.follow(nextStarted(content, com.taldavel.mobile.common.FragmentContainerActivity.class));
        assertEquals("mobile.androidos.views.MoveFragment", Session.bridge().lastScreenName);
    }

    @Test
    public void moveAJobClockToAnotherJobsite() {
        ContentActivity content = openReader();
        openTab(content, 3);
        ((ListView) content.findViewById(android.R.id.list)).performItemClick(null, 0, 0);
        Launcher.follow(nextStarted(content, com.taldavel.mobile.common.FragmentContainerActivity.class));

        Session.hostBroadcast("mobile.androidos.views.MoveFragment", "command", "COMMAND_PERFORM_MOVE",
                "jobClockSerial", RIVERSIDE_CLOCK, "locationId", OAK_STREET);

        assertTrue(Session.bridge().moveConfirmMessage, Session.bridge().moveConfirmMessage.startsWith("The JobClock has been assigned to Oak Street Apartments as of "));
        assertEquals(List.of(OAK_STREET), assignedJobsites(RIVERSIDE_CLOCK));
    }

    /** A clock with no active assignment cannot be moved; nothing is written. */
    @Test
    public void movingAnUnassignedJobClockReportsAProblem() {
        ContentActivity content = openReader();
        openTab(content, 3);
        ((ListView) content.findViewById(android.R.id.list)).performItemClick(null, 0, 0);
        Launcher.follow(nextStarted(content, com.taldavel.mobile.common.FragmentContainerActivity.class));

        Session.hostBroadcast("mobile.androidos.views.MoveFragment", "command", "COMMAND_PERFORM_MOVE",
                "jobClockSerial", "JC00000000", "locationId", OAK_STREET);

        assertEquals("There was a problem moving the JobClock", Session.bridge().moveConfirmMessage);
        assertTrue(assignedJobsites("JC00000000").isEmpty());
    }

    @Test
    public void theHostPresentsCollectingIdentifyingAndCollectionDetailModally() {
        ContentActivity content = openReader();
        String[] screens = { "Collecting", "Identifying", "CollectionDetail" };
        for (String screen : screens) {
            Session.hostBroadcast("mobile.androidos.views.CollectFragment", "navigation", "present", "screen", screen);
            Intent modal = nextStarted(content, com.taldavel.mobile.common.ModalFullScreenFragmentActivity.class);
            Launcher.follow(modal);
            assertEquals("mobile.androidos.views." + screen + "Fragment", Session.bridge().lastScreenName);
        }
    }
}
