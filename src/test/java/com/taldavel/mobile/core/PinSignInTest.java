package com.taldavel.mobile.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.taldavel.host.Launcher;
import com.taldavel.host.Session;
import com.taldavel.mobile.persistentstate.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A PIN the device does not know is looked up by a sync, then tried once more. */
@RunWith(RobolectricTestRunner.class)
public class PinSignInTest {
    private static final String SIGN_IN = "mobile.androidos.views.SignInFragment";

    @Test
    public void wrongPinEndsInTheHostSignInErrorAfterTheMissSync() {
        ContentActivity content = Session.setUpDevice();

        Session.hostBroadcast(SIGN_IN, "command", "signIn", "pin", "0000");
        Session.waitUntil("the sign-in error", () -> Session.bridge().lastSignInErrorFragment != null);

        assertNull(AppSettings.getEmployeeGuid(Launcher.context()));
        assertSame(Session.hostScreen(SIGN_IN), Session.bridge().lastSignInErrorFragment);
        assertTrue(Session.cloud().requests().stream().anyMatch(r -> "refresh".equals(r.get("command")) && "0000".equals(r.get("pin"))));
        assertTrue(Session.shown(content, SIGN_IN));
    }

    @Test
    public void pinAddedOnTheServerIsFoundByTheMissSyncAndTheRetrySignsIn() {
        ContentActivity content = Session.setUpDevice();
        String guid = Session.cloud().addEmployee("Ana", "Novak", "1101", "4711");
        try {
            Session.hostBroadcast(SIGN_IN, "command", "signIn", "pin", "4711");
            Session.waitUntil("sign-in", () -> AppSettings.getEmployeeGuid(Launcher.context()) != null);
            Launcher.idle();

            assertEquals(guid, AppSettings.getEmployeeGuid(Launcher.context()));
            assertNull(Session.bridge().lastSignInErrorFragment);
            assertTrue(Session.shown(content, "mobile.androidos.views.TimeClockFragment"));
        } finally {
            Session.cloud().removeEntity(guid);
        }
    }
}
