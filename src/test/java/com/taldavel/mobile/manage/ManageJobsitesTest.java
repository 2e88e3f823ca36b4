package com.taldavel.mobile.manage;

import static com.taldavel.mobile.manage.ManageSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;

import com.taldavel.host.Launcher;
import com.taldavel.host.Session;
import com.taldavel.mobile.datamodel.DataContext;
import com.taldavel.mobile.dotnet.DNDataService;
import com.taldavel.mobile.dotnet.LocationDetailsInfo;
import com.taldavel.mobilelib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Manage → Locations, signed in as the manager. */
@RunWith(RobolectricTestRunner.class)
public class ManageJobsitesTest {
    @Test
    public void theViewShowsAddressContactAndTheAssignedJobClocks() {
        Activity list = openManageItem(openManage(Session.MANAGER_PIN), "Locations");
        assertEquals(Arrays.asList("County Equipment Yard", "Oak Street Apartments", "Riverside Medical Center"), rows(list));

        Activity view = openRow(list, "Riverside Medical Center");
        assertTrue(shows(view, "1200 River Road"));
        assertTrue(shows(view, "Alan Brooks"));
        assertTrue(shows(view, "916-555-0172"));
        tap(view, R.id.ButtonJobClock);
        Activity jobClocks = follow(view);
        assertEquals("JobClock Assignments", jobClocks.getTitle().toString());
        assertTrue(rows(jobClocks).get(0).startsWith("JC00012345"));
    }

    @Test
    public void anAddedLocationIsListedShownAndPushedToTheHost() {
        Activity list = openManageItem(openManage(Session.MANAGER_PIN), "Locations");
        Activity add = openMenu(list, "Add");
        type(add, R.id.EditTextNameValue, "Yard");
        type(add, R.id.EditTextContactNameValue, "Lee Park");
        type(add, R.id.EditTextAddress1Value, "5 Dock Road");
        type(add, R.id.EditTextCityValue, "Sacramento");
        type(add, R.id.EditTextStateValue, "CA");
        type(add, R.id.EditTextZipValue, "95811");
        tap(add, R.id.ButtonSave);
        back(list, add);

        LocationDetailsInfo pushed = Session.bridge().createdLocations.get(0);
        assertEquals("Yard", pushed.Name);
        Activity view = openRow(list, "Yard");
        assertTrue(shows(view, "5 Dock Road"));
        assertTrue(shows(view, "Lee Park"));
    }

    /** Locations from the cloud service, or pushed to the host, are read-only; one added offline is not. */
    @Test
    public void aLocationAddedOfflineCanBeEdited() {
        Activity list = openManageItem(openManage(Session.MANAGER_PIN), "Locations");
        goOffline();
        Activity add = openMenu(list, "Add");
        type(add, R.id.EditTextNameValue, "Yard");
        tap(add, R.id.ButtonSave);
        back(list, add);
        assertTrue(Session.bridge().createdLocations.isEmpty());
        String yard = shadowOf(add).getResultIntent().getStringExtra("entityGuid");
        DNDataService.UpdateLocationAddress(yard, "5 Dock Road", null, "Sacramento", "CA", "95811", 38.58, -121.53);
        String stored = positionAndRadius(yard);
        assertTrue(stored, stored.matches("38\\.58 / -121\\.53 / \\d.*"));

        Activity view = openRow(list, "Yard");
        Activity edit = openMenu(view, "Edit");
        type(edit, R.id.EditTextNameValue, "North Yard");
        type(edit, R.id.EditTextContactNameValue, "Rita Gomez");
        tap(edit, R.id.ButtonSave);
        back(view, edit);
        assertTrue(shows(view, "North Yard"));
        assertTrue(shows(view, "Rita Gomez"));
        // the edit keeps the position the host set and the geofence radius the location was added with
        assertEquals(stored, positionAndRadius(yard));
    }

    private static String positionAndRadius(String guid) {
        DataContext dc = new DataContext(Launcher.context());
        dc.open();
        Cursor c = dc.select("SELECT Latitude, Longitude, Radius FROM tb_Jobsite WHERE Guid = ?", new String[] { guid });
        c.moveToFirst();
        String stored = c.getString(0) + " / " + c.getString(1) + " / " + c.getString(2);
        c.close();
        dc.close();
        return stored;
    }
}
