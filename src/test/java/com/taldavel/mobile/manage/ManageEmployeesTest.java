package com.taldavel.mobile.manage;

import static com.taldavel.mobile.manage.ManageSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.taldavel.host.Session;
import com.taldavel.mobile.core.ContentActivity;
import com.taldavel.mobile.dotnet.EmployeeDetailsInfo;
import com.taldavel.mobilelib.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/** Manage → Employees. */
@RunWith(RobolectricTestRunner.class)
public class ManageEmployeesTest {
    /** The data file's Foreman role (edit and read employees, jobsites, cost codes, groups). */
    private static final String FOREMAN_ROLE = "930F5555-63B0-4E44-907D-9479F5D402A9";
    private static final String OFFICE_FOREMAN_PIN = "5150";

    private List<String> cloudEmployees;

    @Before
    public void rememberTheCloudsEmployees() {
        cloudEmployees = Session.cloud().entityGuids("employees");
    }

    /** What a test put into the cloud service is taken out again, so other tests see its data file. */
    @After
    public void forgetAddedEmployees() {
        for (String guid : Session.cloud().entityGuids("employees"))
            if (!cloudEmployees.contains(guid))
                Session.cloud().removeEntity(guid);
    }

    @Test
    public void theListIsSortedByLastNameAndSearchable() {
        Activity list = openManageItem(openManage(Session.MANAGER_PIN), "Employees");

        // the manager sees his own crew and himself, by last name
        assertEquals(Arrays.asList("James Carter", "Maria Lopez", "Sofia Reyes", "Dana Whitfield"), rows(list));
        tapMenu(list, "Search");
        type(list, R.id.EditTextListSearch, "re");
        assertEquals(Arrays.asList("Sofia Reyes"), rows(list));
    }

    @Test
    public void anAddedEmployeeIsPushedToTheHostAndSentByTheNextSync() {
        ContentActivity content = openManage(Session.MANAGER_PIN);
        Activity list = openManageItem(content, "Employees");
        Activity add = openMenu(list, "Add");
        type(add, R.id.EditTextFirstNameValue, "Ann");
        type(add, R.id.EditTextLastNameValue, "Lee");
        type(add, R.id.EditTextPinValue, "4321");
        tap(add, R.id.ButtonSave);
        back(list, add);

        EmployeeDetailsInfo pushed = Session.bridge().createdEmployees.get(0);
        assertEquals("Lee", pushed.LastName);

        list.finish();
        pickModule(content, "Time Clock");
        Session.hostBroadcast("mobile.androidos.views.TimeClockFragment", "command", "sync");
        Session.waitUntil("the new employee to reach the cloud service", () -> Session.cloud().entityXml(pushed.Id) != null);
        assertTrue(Session.cloud().entityXml(pushed.Id).contains("<pin>4321</pin>"));
    }

    @Test
    public void theViewShowsTheEmployeeAndTheAssignedKeytabs() {
        Activity view = openRow(openManageItem(openManage(Session.MANAGER_PIN), "Employees"), "Maria Lopez");

        assertTrue(shows(view, "1001"));
        assertTrue(shows(view, "1234"));
        assertTrue(shows(view, "maria.lopez@taldavel-demo.example"));
        tap(view, R.id.ButtonKeytab);
        Activity keytabs = follow(view);
        assertEquals("Keytab Assignments", keytabs.getTitle().toString());
        assertTrue(rows(keytabs).get(0).startsWith("KT00104417"));
    }

    /**
     * Employees from the cloud service are read-only on the device, and so is one pushed to the
     * host; one added offline can be edited. This foreman has no crew limits, so she lists it.
     */
    @Test
    public void anEmployeeAddedOfflineCanBeEdited() {
        Session.cloud().addEmployee("Olga", "Novak", "2002", OFFICE_FOREMAN_PIN, FOREMAN_ROLE, null, 39);
        Activity list = openManageItem(openManage(OFFICE_FOREMAN_PIN), "Employees");
        goOffline();
        Activity add = openMenu(list, "Add");
        type(add, R.id.EditTextFirstNameValue, "Ann");
        type(add, R.id.EditTextLastNameValue, "Lee");
        tap(add, R.id.ButtonSave);
        back(list, add);
        assertTrue(Session.bridge().createdEmployees.isEmpty());

        Activity view = openRow(list, "Ann Lee");
        Activity edit = openMenu(view, "Edit");
        type(edit, R.id.EditTextLastNameValue, "Leigh");
        type(edit, R.id.EditTextPinValue, "4321");
        tap(edit, R.id.ButtonSave);
        back(view, edit);
        assertTrue(shows(view, "Ann Leigh"));
        assertTrue(shows(view, "4321"));

        // a PIN another employee has is refused on an edit too, and the stored one stays
        edit = openMenu(view, "Edit");
        type(edit, R.id.EditTextPinValue, OFFICE_FOREMAN_PIN);
        tap(edit, R.id.ButtonSave);
        assertEquals("Choose a different PIN", dialogMessage());
        assertFalse(edit.isFinishing());
        confirmDialog();
        edit.finish();
        back(view, edit);
        assertTrue(shows(view, "4321"));
        view.finish();
        back(list, view);
        assertTrue(rows(list).contains("Ann Leigh"));
    }
}
