package com.taldavel.mobile.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.taldavel.host.Launcher;
import com.taldavel.host.Session;
import com.taldavel.mobile.persistentstate.AppSettings;
import com.taldavel.mobile.util.Misc;
import com.taldavel.mobilelib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/** Log out from the drawer, and the forced log-outs on sync errors 200 and 221. */
@RunWith(RobolectricTestRunner.class)
public class LogOutTest {
    private static final String SIGN_IN = "mobile.androidos.views.SignInFragment";
    private static final String COLLECT = "mobile.androidos.views.CollectFragment";

    /**
     * Syncs from the JobClock Reader's Collect screen. Robolectric, unlike Android, still delivers
     * a broadcast to a receiver unregistered while the broadcast is dispatched, so the time clock
     * page (whose receiver the log-out removes) must not be the one showing.
     */
    private static void syncUntilLoggedOut(ContentActivity content) {
        ModuleDrawerTest.pick(content, ModuleListAdapter.ITEM_JOBCLOCK_READER);
        Session.hostBroadcast(COLLECT, "command", "sync");
        Session.waitUntil("log out", () -> AppSettings.getEmployeeGuid(Launcher.context()) == null);
        Launcher.idle();
    }

    @Test
    public void logOutButtonInTheDrawerReturnsToTheSignInPage() {
        ContentActivity content = Session.signIn(Session.WORKER_PIN);
        content.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        Launcher.idle();

        content.findViewById(R.id.ButtonLogout).performClick();
        Launcher.idle();

        assertNull(AppSettings.getEmployeeGuid(Launcher.context()));
        assertEquals(1, Session.bridge().pushTokenLogOuts);
        assertEquals(1, Session.bridge().mealBreakLogOuts.size());
        assertTrue(Session.shown(content, SIGN_IN));
    }

    @Test
    public void revokedTokenLogsOutAndClearsTheCredentialsOnError200() {
        ContentActivity content = Session.signIn(Session.WORKER_PIN);
        Session.cloud().revokeToken(AppSettings.getCloudServiceAuthToken(Launcher.context()));

        syncUntilLoggedOut(content);

        assertNull(AppSettings.getCloudServiceAuthToken(Launcher.context()));
        assertTrue(Session.shown(content, SIGN_IN));
    }

    @Test
    public void disabledAccountShowsError221AndLogsOut() {
        ContentActivity content = Session.signIn(Session.WORKER_PIN);
        String token = AppSettings.getCloudServiceAuthToken(Launcher.context());
        Session.cloud().setTokenDisabled(token, true);

        syncUntilLoggedOut(content);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Misc.generateErrorMessage(221), String.valueOf(shadowOf(dialog).getMessage()));
        assertEquals(token, AppSettings.getCloudServiceAuthToken(Launcher.context()));
        assertTrue(Session.shown(content, SIGN_IN));
    }
}
