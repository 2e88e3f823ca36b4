package com.taldavel.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.taldavel.host.Launcher;
import com.taldavel.host.Screen;
import com.taldavel.mobile.core.ContentActivity;
import com.taldavel.mobile.persistentstate.AppSettings;
import com.taldavel.mobile.util.LogFile;
import com.taldavel.mobile.util.Misc;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start under the host's Application, first launch, and routing to setup. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void firstLaunchEndsOnTheSetupPageWithTheHostWelcomeScreen() {
        Activity screen = Launcher.launch();

        assertTrue(screen instanceof ContentActivity);
        assertTrue(Screen.visibleTexts(screen.getWindow().getDecorView()).toString(),
                Screen.visibleTexts(screen.getWindow().getDecorView()).contains("mobile.androidos.views.WelcomeFragment"));
        assertEquals(Misc.appVersion(Launcher.context()), AppSettings.getLastLaunchVersion(Launcher.context()));
        assertTrue(LogFile.getContents().toString().contains("CORE:" + Misc.appVersion(Launcher.context()) + "/--/"));
    }
}
