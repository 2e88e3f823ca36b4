package com.taldavel.mobile.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;

import com.taldavel.host.Launcher;
import com.taldavel.host.Session;
import com.taldavel.mobile.core.ContentActivity;
import com.taldavel.mobile.persistentstate.AppSettings;
import com.taldavel.mobile.util.Misc;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Device setup error paths: a code the service does not know, and an expired one. */
@RunWith(RobolectricTestRunner.class)
public class SetupCodeErrorsTest {
    private static String shownMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    /** Enters the code on the activation page and waits for the error; returns the page. */
    private static Activity activateExpectingError(String code, int errorCode) {
        Session.cloud();
        ContentActivity content = (ContentActivity) Launcher.launch();
        Activity form = Session.enterActivationCode(content, code);
        String expected = Misc.generateErrorMessage(errorCode);
        Session.waitUntil("error " + errorCode, () -> expected.equals(shownMessage()));
        return form;
    }

    @Test
    public void unknownCodeShowsNotFoundAndStaysOnThePage() {
        Activity form = activateExpectingError("ybnd-rfg8-ejkm", 109);

        assertFalse(form.isFinishing());
        assertNull(AppSettings.getCloudServiceAuthToken(Launcher.context()));
        assertEquals(0, AppSettings.getActivatedAppCount(Launcher.context()));
    }

    @Test
    public void expiredCodeShowsItsMessage() {
        Activity form = activateExpectingError(Session.EXPIRED_CODE, 110);

        assertFalse(form.isFinishing());
        assertNull(AppSettings.getCloudServiceAuthToken(Launcher.context()));
    }
}
