package com.taldavel.mobile.pocketclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.taldavel.host.Screen;
import com.taldavel.host.Session;
import com.taldavel.mobile.core.ContentActivity;
import com.taldavel.mobile.common.RecentEntity;
import com.taldavel.mobile.common.RecentsHelper;
import com.taldavel.mobile.datamodel.DataContext;
import com.taldavel.mobile.persistentstate.AppSettings;
import com.taldavel.mobile.util.Extras;
import com.taldavel.mobilelib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

/** Clock in (self) from the host's Time Clock page, and the gates and pages it rests on. */
@RunWith(RobolectricTestRunner.class)
public class ClockInTest {
    private static Extras clockInExtras() {
        return Extras.create("clockInAnalyticsFeature", "TimeClock");
    }

    @Test
    public void clockInThroughTheChoosersIsSavedShownAndSent() {
        ContentActivity content = Session.signIn(Session.WORKER_PIN);
        int sent = Session.cloud().rawEvents().size();

        ClockFlow flow = ClockFlow.present(content, "ClockIn", clockInExtras());
        flow.pick("All locations").pick("Riverside Medical Center");
        flow.pick("All cost codes").pick("General Labor");
        flow.tap(R.id.ButtonListDone);
        assertTrue(flow.describe(), flow.shows("Clock in successful!"));
        assertTrue(flow.shows("01-100 (General Labor)"));
        flow.finish();

        assertEquals("ClockedIn", Session.bridge().timeClockSiteHubName);
        assertEquals("Riverside Medical Center", Session.bridge().timeClockWorkSiteName);
        Map<String, String> event = ClockFlow.lastEventSent(sent);
        assertEquals(ClockFlow.RIVERSIDE, event.get("jobsiteGuid"));
        assertEquals(ClockFlow.GENERAL_LABOR, event.get("costCodeGuid"));
        assertEquals("19A2843E-0643-4DD8-B85E-4F8A0F086ED2", event.get("employeeGuid"));
    }

    @Test
    public void theNextClockInOpensInTheLastGroupWithTheLastPicksAsRecents() {
        ContentActivity content = Session.signIn(Session.WORKER_PIN);
        ClockFlow first = ClockFlow.present(content, "ClockIn", clockInExtras());
        first.pick("All locations").pick("Oak Street Apartments").pick("All cost codes").pick("Painting");
        first.tap(R.id.ButtonListDone).finish();

        ClockFlow second = ClockFlow.present(content, "ClockIn", clockInExtras());

        assertEquals("Locations", second.top().getTitle().toString());
        // The picks are the employee's recents, newest first: the cost code, then the jobsite.
        DataContext dc = new DataContext(content);
        dc.open();
        List<RecentEntity> recents = RecentsHelper.getRecents(AppSettings.getEmployeeGuid(content), dc);
        dc.close();
        assertEquals("8283B5D7-4A09-45E4-9E21-1A7FEDB1A2E8", recents.get(0).getEntityGuid());
        assertEquals("9F36635B-FCDA-42ED-A3C6-14627EC144A2", recents.get(1).getEntityGuid());
    }

    @Test
    public void outsideTheJobsiteFenceTheGeofenceWarningShows() {
        ContentActivity content = Session.signIn(Session.WORKER_PIN);
        // The employee's role warns on clock-ins outside a jobsite's fence (mask bit 30).
        long mask = content.getSharedPreferences("CorePrefs", Context.MODE_PRIVATE).getLong("employeePermissions", 0);
        content.getSharedPreferences("CorePrefs", Context.MODE_PRIVATE).edit().putLong("employeePermissions", mask | (1L << 30)).commit();
        // A fresh fix in Davis, about 22 km from Riverside Medical Center (radius 0.3 km).
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(38.5449);
        fix.setLongitude(-121.7405);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) content.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        int sent = Session.cloud().rawEvents().size();
        ClockFlow flow = ClockFlow.present(content, "ClockIn", clockInExtras());
        flow.pick("All locations").pick("Riverside Medical Center").pick("All cost codes").pick("General Labor");
        flow.tap(R.id.ButtonListDone);

        assertTrue(flow.describe(), flow.page() instanceof PocketClockGeofenceWarningFragment);
        assertEquals(sent, Session.cloud().rawEvents().size());
    }

    @Test
    public void withoutJobsitesTheClockInStopsWithItsMessage() {
        // The service is shared by the tests of this run: its jobsites are put back afterwards.
        Map<String, String> sites = new java.util.LinkedHashMap<>();
        for (String site : Session.cloud().entityGuids("sites"))
            sites.put(site, Session.cloud().entityXml(site));
        sites.keySet().forEach(Session.cloud()::removeEntity);
        try {
            ContentActivity content = Session.signIn(Session.WORKER_PIN);

            ClockFlow flow = ClockFlow.present(content, "ClockIn", clockInExtras());

            assertTrue(flow.done());
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(Session.logTail(), dialog != null && dialog.isShowing());
            assertTrue(Screen.visibleTexts(dialog.getWindow().getDecorView()).contains("No locations available. Contact your office for assistance."));
        } finally {
            sites.values().forEach(xml -> Session.cloud().putEntity("sites", xml));
        }
    }
}
