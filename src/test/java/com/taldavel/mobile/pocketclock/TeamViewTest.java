package com.taldavel.mobile.pocketclock;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.taldavel.host.Launcher;
import com.taldavel.host.Screen;
import com.taldavel.host.Session;
import com.taldavel.mobile.core.ContentActivity;
import com.taldavel.mobilelib.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Team View from the host's pullEmployeesState, with the map page as the maps library gives it here. */
@RunWith(RobolectricTestRunner.class)
public class TeamViewTest {
    @After
    public void restoreSettings() {
        ClockFlows.restoreSettings();
    }

    @Test
    public void updateShowsTheWorkingEmployeesTheHostReports() {
        // The device has a fix at the jobsite, so the states the app puts carry a position.
        shadowOf(RuntimeEnvironmentApp.get()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(38.5816);
        fix.setLongitude(-121.4944);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) Launcher.context().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        ContentActivity content = Session.signIn(Session.MANAGER_PIN);
        ClockFlows.clockCrewIn(content);
        Session.waitUntil("the crew's state handed to the host", () -> Session.bridge().pullEmployeesState().size() >= 3);

        ClockFlows.showTab(content, "Team View");
        content.findViewById(R.id.ButtonUpdate).performClick();
        Session.waitUntil("the update", () -> Screen.visibleTexts(content.findViewById(R.id.TextViewLastUpdated)).stream().anyMatch(t -> t.startsWith("updated ")));

        ClockFlows.forgetStarted(content);
        ClockFlows.tapMenu(content, 15);
        Activity list = ClockFlows.next(content);
        assertTrue(Session.shown(list, "Maria Lopez"));
        assertTrue(Session.shown(list, "James Carter"));
        assertTrue(Session.shown(list, "Sofia Reyes"));
    }

    @Test
    public void theUpdateOutlastsBackAndTheBackground() {
        ContentActivity content = Session.signIn(Session.MANAGER_PIN);
        ClockFlows.showTab(content, "Team View");
        content.findViewById(R.id.ButtonUpdate).performClick();
        Session.pressBackThenLeave(content, "the update", () -> Screen.visibleTexts(content.findViewById(R.id.TextViewLastUpdated)).stream().anyMatch(t -> t.startsWith("updated ")));
    }

    private static final class RuntimeEnvironmentApp {
        static android.app.Application get() {
            return org.robolectric.RuntimeEnvironment.getApplication();
        }
    }
}
