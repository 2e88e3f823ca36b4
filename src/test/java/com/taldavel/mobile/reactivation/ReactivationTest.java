package com.taldavel.mobile.reactivation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import com.taldavel.host.Launcher;
import com.taldavel.host.Session;
import com.taldavel.mobile.core.ContentActivity;
import com.taldavel.mobile.persistentstate.AppSettings;
import com.taldavel.mobilelib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The sign-in page asks for new credentials when the stored ones are gone. */
@RunWith(RobolectricTestRunner.class)
public class ReactivationTest {
    /** A set-up device that lost its credentials, opened again: the reactivation page it starts. */
    private static Activity openWithoutCredentials(int serviceType, String fragmentClassName) {
        Session.setUpDevice();
        AppSettings.setCloudServiceAuthToken(Launcher.context(), null);
        AppSettings.setServiceType(Launcher.context(), serviceType);

        ContentActivity content = (ContentActivity) Launcher.launch();
        Intent next = shadowOf(content).getNextStartedActivity();
        assertEquals(fragmentClassName, next.getStringExtra("fragmentClassName"));
        return Launcher.follow(next);
    }

    @Test
    public void serviceType2ReactivatesWithTheCompanySetupCode() {
        Activity page = openWithoutCredentials(2, ReactivateTimeSummitConnectFragment.class.getName());
        assertEquals("Cloud Account", page.getTitle().toString());

        ((EditText) page.findViewById(R.id.EditTextActivationCodeValue)).setText(Session.ACTIVATION_CODE);
        page.findViewById(R.id.ButtonReactivate).performClick();
        Session.waitUntil("reactivation", page::isFinishing);

        String token = AppSettings.getCloudServiceAuthToken(Launcher.context());
        assertNotNull(token);
        assertTrue(Session.cloud().tokens().containsKey(token));
        assertTrue(Session.cloud().requests().stream().anyMatch(r -> "activation-v3".equals(r.get("kind")) && token.equals(r.get("token"))));
    }

    @Test
    public void theSetupCodeCheckOutlastsBackAndTheBackground() {
        Activity page = openWithoutCredentials(2, ReactivateTimeSummitConnectFragment.class.getName());
        ((EditText) page.findViewById(R.id.EditTextActivationCodeValue)).setText(Session.ACTIVATION_CODE);
        page.findViewById(R.id.ButtonReactivate).performClick();
        Session.pressBackThenLeave((FragmentActivity) page, "reactivation", page::isFinishing);
        assertNotNull(AppSettings.getCloudServiceAuthToken(Launcher.context()));
    }

    @Test
    public void serviceType1ReactivatesWithEmailAndPassword() {
        Activity page = openWithoutCredentials(1, ReactivateCloudServiceFragment.class.getName());

        ((EditText) page.findViewById(R.id.EditTextEmailValue)).setText("office@taldavel-demo.example");
        ((EditText) page.findViewById(R.id.EditTextPasswordValue)).setText("Office#2024");
        page.findViewById(R.id.ButtonReverify).performClick();
        Session.waitUntil("reactivation", page::isFinishing);

        assertEquals("office@taldavel-demo.example", AppSettings.getCloudServiceEmail(Launcher.context()));
        assertEquals("Office#2024", AppSettings.getCloudServicePassword(Launcher.context()));
        assertTrue(Session.cloud().requests().stream().anyMatch(r -> "authCheck".equals(r.get("command")) && "office@taldavel-demo.example".equals(r.get("identity"))));
    }

    @Test
    public void theAccountCheckOutlastsBackAndTheBackground() {
        Activity page = openWithoutCredentials(1, ReactivateCloudServiceFragment.class.getName());
        ((EditText) page.findViewById(R.id.EditTextEmailValue)).setText("office@taldavel-demo.example");
        ((EditText) page.findViewById(R.id.EditTextPasswordValue)).setText("Office#2024");
        page.findViewById(R.id.ButtonReverify).performClick();
        Session.pressBackThenLeave((FragmentActivity) page, "reactivation", page::isFinishing);
        assertEquals("office@taldavel-demo.example", AppSettings.getCloudServiceEmail(Launcher.context()));
    }
}
