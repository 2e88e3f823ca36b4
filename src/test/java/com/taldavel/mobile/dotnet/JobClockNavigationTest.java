package com.taldavel.mobile.dotnet;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.taldavel.host.Launcher;
import com.taldavel.host.Session;
import com.taldavel.mobile.common.FragmentContainerActivity;
import com.taldavel.mobile.core.ContentActivity;
import com.taldavel.mobile.jobclockreader.JobClockReaderTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The host's NavigationService presents Collecting, Identifying and CollectionDetail in their DN host fragments. */
@RunWith(RobolectricTestRunner.class)
public class JobClockNavigationTest {
    @Test
    public void navigationServicePresentsTheJobClockScreensInTheirHostFragments() {
        ContentActivity content = JobClockReaderTest.openReader();
        DNNavigationHelper helper = new DNNavigationHelper("collect-vm", Session.hostScreen("mobile.androidos.views.CollectFragment"));
        helper.attach(content);
        helper.start();

        String[] screens = { "Collecting", "Identifying", "CollectionDetail" };
        for (String screen : screens) {
            Intent intent = new Intent("NavigationService").setPackage(Launcher.context().getPackageName())
                    .putExtra("navigation.senderId", "collect-vm")
                    .putExtra("navigation.command", "present")
                    .putExtra("navigation.screen", screen);
            Launcher.context().sendBroadcast(intent);
            Launcher.idle();

            Intent present = JobClockReaderTest.nextStarted(content, FragmentContainerActivity.class);
            assertEquals("com.taldavel.mobile.jobclockreader.DN" + screen + "Fragment", present.getStringExtra("fragmentClassName"));
            Launcher.follow(present);
            assertEquals("mobile.androidos.views." + screen + "Fragment", Session.bridge().lastScreenName);
        }
        helper.stop();
    }
}
