package com.taldavel.mobile.pocketclock;

import static com.taldavel.mobile.pocketclock.ClockFlows.FIELD_CREW;
import static com.taldavel.mobile.pocketclock.ClockFlows.JAMES;
import static com.taldavel.mobile.pocketclock.ClockFlows.MANAGER;
import static com.taldavel.mobile.pocketclock.ClockFlows.MARIA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.ListView;

import com.taldavel.host.Launcher;
import com.taldavel.host.Session;
import com.taldavel.mobile.core.ContentActivity;
import com.taldavel.mobilelib.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/** Clocking a crew in from the host's ClockFor page, and the crew size limit. */
@RunWith(RobolectricTestRunner.class)
public class ClockForTest {
    @After
    public void restoreSettings() {
        ClockFlows.restoreSettings();
    }

    @Test
    public void crewClockInStoresOneEventEachAndTheNextSyncSendsThem() {
        Session.cloud().setEmSetting("sendAfterClockIn", "false");
        ContentActivity content = Session.signIn(Session.MANAGER_PIN);
        ClockFlows.forgetStarted(content);

        ClockFlows.presentClockFor(ClockFlows.clockForExtras(true, FIELD_CREW, true, null));
        Activity crew = ClockFlows.next(content);
        assertTrue(Session.shown(crew, "Select who to clock in (3)"));
        crew.findViewById(R.id.ButtonListDone).performClick();
        Activity confirmation = ClockFlows.next(crew);
        assertTrue(Session.shown(confirmation, "Clock in successful!"));
        ClockFlows.waitForSave(confirmation);

        List<String[]> events = ClockFlows.rows("SELECT Guid, CreatedByGuid, E2 FROM tb_KnownEvent WHERE (Status & 4) = 4");
        assertEquals(3, events.size());
        for (String[] event : events) {
            assertEquals(MANAGER, event[1]);
            assertEquals("1", event[2]);
            assertFalse(ClockFlows.sent(event[0]));
        }

        ClockFlows.sync(ClockFlows.CLOCK_FOR_PAGE);
        assertTrue(ClockFlows.rows("SELECT Guid FROM tb_KnownEvent WHERE (Status & 4) = 4").isEmpty());
        assertTrue(events.stream().allMatch(e -> ClockFlows.sent(e[0])));
    }

    @Test
    public void crewSizeLimitRefusesTheCrewOrAsksToUncheckMembers() {
        // Without the crew page, the host's request is refused before anything opens.
        Session.cloud().setEmSetting("crewConfirmation", "false");
        Session.cloud().setEmSetting("crewSizeLimit", "2");
        ContentActivity content = Session.signIn(Session.MANAGER_PIN);
        ClockFlows.forgetStarted(content);

        ClockFlows.presentClockFor(ClockFlows.clockForExtras(true, FIELD_CREW, true, null));
        assertEquals("Crews may not be over 2 employees", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(ClockFlows.startedPage(content));
    }

    @Test
    public void crewOverTheWarningSizeIsAskedAboutFirst() {
        Session.cloud().setEmSetting("crewConfirmation", "false");
        Session.cloud().setEmSetting("crewSizeWarning", "2");
        ContentActivity content = Session.signIn(Session.MANAGER_PIN);
        ClockFlows.forgetStarted(content);

        ClockFlows.presentClockFor(ClockFlows.clockForExtras(true, FIELD_CREW, true, null));
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to clock in a crew with 3 employees?", shadowOf(question).getMessage().toString());
        question.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Launcher.idle();
        assertNull(ClockFlows.startedPage(content));
        assertTrue(ClockFlows.rows("SELECT Guid FROM tb_KnownEvent").isEmpty());

        ClockFlows.presentClockFor(ClockFlows.clockForExtras(true, FIELD_CREW, true, null));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Launcher.idle();
        Activity confirmation = ClockFlows.next(content);
        assertTrue(Session.shown(confirmation, "Clock in successful!"));
        ClockFlows.waitForSave(confirmation);
        List<String[]> events = ClockFlows.rows("SELECT CreatedByGuid, E2 FROM tb_KnownEvent");
        assertEquals(3, events.size());
        assertTrue(events.stream().allMatch(e -> MANAGER.equals(e[0]) && "1".equals(e[1])));
    }

    @Test
    public void crewPageAsksToUncheckMembersOverTheLimit() {
        Session.cloud().setEmSetting("crewSizeLimit", "2");
        ContentActivity content = Session.signIn(Session.MANAGER_PIN);
        ClockFlows.forgetStarted(content);

        ClockFlows.presentClockFor(ClockFlows.clockForExtras(true, FIELD_CREW, true, null));
        Activity crew = ClockFlows.next(content);
        crew.findViewById(R.id.ButtonListDone).performClick();
        AlertDialog message = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Crews may not be over 2 employees. Uncheck 1 employees to continue.", shadowOf(message).getMessage().toString());
        message.dismiss();
        assertNull(ClockFlows.startedPage(crew));

        ListView list = crew.findViewById(android.R.id.list);
        list.performItemClick(ClockFlows.rowShowing(list, "Sofia Reyes"), 2, 2);
        assertTrue(Session.shown(crew, "Select who to clock in (2)"));
        crew.findViewById(R.id.ButtonListDone).performClick();
        ClockFlows.waitForSave(ClockFlows.next(crew));

        List<String[]> events = ClockFlows.rows("SELECT EmployeeGuid FROM tb_KnownEvent ORDER BY EmployeeGuid");
        assertEquals(2, events.size());
        assertEquals(MARIA, events.get(0)[0]);
        assertEquals(JAMES, events.get(1)[0]);
    }

    @Test
    public void selectedDateInDotNetRoundTripFormIsStoredAtThatTime() {
        Session.cloud().setEmSetting("sendAfterClockIn", "false");
        ContentActivity content = Session.signIn(Session.MANAGER_PIN);
        ClockFlows.forgetStarted(content);
        Calendar when = Calendar.getInstance();
        when.add(Calendar.DAY_OF_MONTH, -1);
        when.set(Calendar.HOUR_OF_DAY, 8);
        when.set(Calendar.MINUTE, 0);
        when.set(Calendar.SECOND, 0);
        when.set(Calendar.MILLISECOND, 500);

        // The host's DateTime.ToString("o") form: seven fraction digits, in 100 ns ticks.
        String selected = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(when.getTime()) + ".5000000";
        ClockFlows.presentClockFor(ClockFlows.clockForExtras(true, MARIA, false, null)
                .replace("\"jobsiteGuid\"", "\"selectedDate\":\"" + selected + "\",\"jobsiteGuid\""));
        ClockFlows.waitForSave(ClockFlows.next(content));

        List<String[]> events = ClockFlows.rows("SELECT TouchDate FROM tb_KnownEvent WHERE EmployeeGuid = '" + MARIA + "'");
        assertEquals(1, events.size());
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(when.getTime()),
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(Long.parseLong(events.get(0)[0]))));
    }
}
