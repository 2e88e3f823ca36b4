package com.taldavel.mobile.pocketclock;

import static com.taldavel.mobile.pocketclock.ClockFlows.JAMES;
import static com.taldavel.mobile.pocketclock.ClockFlows.MARIA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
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
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/** The History tab, a punch's view, editing and deleting unsent punches; sent punches stay as they are. */
@RunWith(RobolectricTestRunner.class)
public class PocketClockHistoryTest {
    @After
    public void restoreSettings() {
        ClockFlows.restoreSettings();
    }

    private static ContentActivity signInWithUnsentPunches(String... employees) {
        Session.cloud().setEmSetting("sendAfterClockIn", "false");
        ContentActivity content = Session.signIn(Session.MANAGER_PIN);
        for (String employee : employees)
            ClockFlows.clockIn(content, employee, new Date(System.currentTimeMillis() - 4 * 3600 * 1000L));
        ClockFlows.showTab(content, "History");
        ClockFlows.forgetStarted(content);
        return content;
    }

    private static Activity openPunch(ContentActivity content, String name) {
        ClockFlows.tapRow(content.findViewById(android.R.id.list), name);
        return ClockFlows.next(content);
    }

    @Test
    public void editingAnUnsentPunchChangesItsTimeAndWritesAnAudit() {
        ContentActivity content = signInWithUnsentPunches(MARIA);
        String guid = ClockFlows.rows("SELECT Guid FROM tb_KnownEvent").get(0)[0];

        Activity view = openPunch(content, "Maria Lopez");
        assertTrue(Session.shown(view, "Riverside Medical Center"));
        ClockFlows.tapMenu(view, 6);
        Activity edit = ClockFlows.next(view);

        edit.findViewById(R.id.ButtonTime).performClick();
        Launcher.idle();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        Calendar touch = Calendar.getInstance();
        touch.setTimeInMillis(System.currentTimeMillis() - 4 * 3600 * 1000L);
        int minute = touch.get(Calendar.MINUTE) == 0 ? 1 : touch.get(Calendar.MINUTE) - 1;
        picker.updateTime(touch.get(Calendar.HOUR_OF_DAY), minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Launcher.idle();
        edit.findViewById(R.id.ButtonSave).performClick();
        Launcher.idle();

        assertTrue(edit.isFinishing());
        Calendar saved = Calendar.getInstance();
        saved.setTime(com.taldavel.mobile.datamodel.KnownEvent.fetchWithGuid(new com.taldavel.mobile.datamodel.DataContext(Launcher.context()), guid).getTouchDate());
        assertEquals(minute, saved.get(Calendar.MINUTE));
        assertEquals(1, ClockFlows.rows("SELECT Guid FROM tb_Audit WHERE EntityGuid = '" + guid + "'").size());
    }

    @Test
    public void deletingAnUnsentPunchAuditsItAndASentPunchCannotBeEdited() {
        ContentActivity content = signInWithUnsentPunches(MARIA, JAMES);

        Activity view = openPunch(content, "Maria Lopez");
        ClockFlows.tapMenu(view, 7);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to delete this record?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Launcher.idle();
        assertTrue(view.isFinishing());
        assertTrue(ClockFlows.rows("SELECT Guid FROM tb_KnownEvent WHERE EmployeeGuid = '" + MARIA + "'").isEmpty());
        assertEquals(1, ClockFlows.rows("SELECT Guid FROM tb_Audit").size());

        ClockFlows.sync(ClockFlows.CLOCK_FOR_PAGE);
        assertTrue(ClockFlows.rows("SELECT Guid FROM tb_KnownEvent WHERE (Status & 4) = 4").isEmpty());
        ClockFlows.forgetStarted(content);
        Activity sent = openPunch(content, "James Carter");
        assertNull(ClockFlows.optionsMenu(sent).findItem(6));
        assertNull(ClockFlows.optionsMenu(sent).findItem(7));
    }
}
