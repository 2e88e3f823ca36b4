package com.taldavel.mobile.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.taldavel.host.Launcher;
import com.taldavel.host.Session;
import com.taldavel.mobile.core.ContentActivity;
import com.taldavel.mobile.persistentstate.AppSettings;
import com.taldavel.mobilelib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Device setup with an activation code, then sign-in with a PIN. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSetupTest {
    @Test
    public void validCodeProvisionsSyncsAndLandsOnTheLoginPage() {
        ContentActivity content = Session.setUpDevice();

        assertNotNull(AppSettings.getCloudServiceAuthToken(Launcher.context()));
        assertNotNull(AppSettings.getCloudServiceCompanyGuid(Launcher.context()));
        assertTrue(AppSettings.getActivatedAppCount(Launcher.context()) > 0);
        assertTrue(Session.shown(content, "mobile.androidos.views.SignInFragment"));
    }

    @Test
    public void codeTypedInCapitalsKeepsItsXAndActivates() {
        Session.cloud();
        Activity form = Session.enterActivationCode((ContentActivity) Launcher.launch(), "KQE4WX7CDM3A");

        assertEquals(Session.ACTIVATION_CODE, ((EditText) form.findViewById(R.id.EditTextActivationCodeValue)).getText().toString());
        Session.waitUntil("setup to finish", form::isFinishing);
        assertNotNull(AppSettings.getCloudServiceAuthToken(Launcher.context()));
    }

    @Test
    public void signInWithAPinOpensTheTimeClock() {
        ContentActivity content = Session.signIn(Session.WORKER_PIN);

        assertTrue(Session.shown(content, "mobile.androidos.views.TimeClockFragment"));
    }
}
