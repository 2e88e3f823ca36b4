package com.taldavel.mobile;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.taldavel.host.Launcher;
import com.taldavel.host.Session;
import com.taldavel.mobile.core.ContentActivity;
import com.taldavel.mobile.geotrakker.CrumbService;
import com.taldavel.mobile.geotrakker.GeoTrakkerTest;
import com.taldavel.mobile.util.LogFile;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** The host's start, foreground (crumbing, OnClearFromRecentService), background, swipe from recents. */
@RunWith(RobolectricTestRunner.class)
public class HostLifecycleTest {
    @After
    public void tearDown() {
        GeoTrakkerTest.removeCrumbingEmployee();
    }

    @Test
    public void foregroundStartsCrumbingAndTheRecentsServiceBackgroundIsLogged() throws Exception {
        Launcher.freshProcess();
        GeoTrakkerTest.crumbServiceForBinding();
        GeoTrakkerTest.addCrumbingEmployee();
        Session.signIn(GeoTrakkerTest.GEO_PIN);

        // A new process with the employee still signed in: the host starts, the user opens the app.
        Launcher.freshProcess();
        CrumbService service = GeoTrakkerTest.crumbServiceForBinding();
        LogFile.delete(Launcher.context());
        ActivityController<TaldavelMobile> launcher = Robolectric.buildActivity(TaldavelMobile.class).setup();
        ActivityController<ContentActivity> content = Robolectric.buildActivity(ContentActivity.class,
                shadowOf(launcher.get()).getNextStartedActivity()).setup();
        Launcher.idle();
        assertTrue(Session.logTail(), service.isRunning());

        // The OS starts the service the app asked for.
        Intent started;
        do
            started = shadowOf((Application) Launcher.context()).getNextStartedService();
        while (!started.getComponent().getClassName().equals(OnClearFromRecentService.class.getName()));
        ServiceController<OnClearFromRecentService> recents = Robolectric.buildService(OnClearFromRecentService.class, started).create().startCommand(0, 1);

        content.pause().stop();
        launcher.pause().stop();
        Launcher.idle();
        recents.get().onTaskRemoved(launcher.getIntent());

        String log = LogFile.getContents().toString();
        int fg = log.indexOf("CORE:FG"), strt = log.indexOf("OCFR:Strt"), bg = log.indexOf("CORE:BG"), rm = log.indexOf("OCFR:TskRm");
        assertTrue(log, fg >= 0 && fg < strt && strt < bg && bg < rm);
    }
}
