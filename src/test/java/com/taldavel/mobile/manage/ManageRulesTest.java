package com.taldavel.mobile.manage;

import static com.taldavel.mobile.manage.ManageSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.taldavel.host.Launcher;
import com.taldavel.host.Session;
import com.taldavel.mobile.core.ContentActivity;
import com.taldavel.mobile.datamodel.SecurityRole;
import com.taldavel.mobilelib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The rules the Manage jobs rest on: the employee form's PIN checks and the security gating. */
@RunWith(RobolectricTestRunner.class)
public class ManageRulesTest {
    @Test
    public void aShortPinAndAPinAlreadyTakenAreRefused() {
        Activity list = openManageItem(openManage(Session.MANAGER_PIN), "Employees");
        Activity add = openMenu(list, "Add");
        type(add, R.id.EditTextFirstNameValue, "Ann");
        type(add, R.id.EditTextLastNameValue, "Lee");

        type(add, R.id.EditTextPinValue, "432");
        tap(add, R.id.ButtonSave);
        assertEquals("The PIN must be at least 4 digits", dialogMessage());
        confirmDialog();

        type(add, R.id.EditTextPinValue, Session.WORKER_PIN);
        tap(add, R.id.ButtonSave);
        assertEquals("Choose a different PIN", dialogMessage());
        assertFalse(add.isFinishing());
        assertTrue(Session.bridge().createdEmployees.isEmpty());
    }

    @Test
    public void aFieldWorkerGetsOnlyEquipmentAndNeitherAddNorEdit() {
        ContentActivity content = openManage(Session.WORKER_PIN);
        assertEquals(Arrays.asList("Equipment"), manageItems(content));

        Activity list = openManageItem(content, "Equipment");
        assertFalse(menuTitles(list).contains("Add"));
        Activity view = openRow(list, "Bobcat S650");
        assertFalse(menuTitles(view).contains("Edit"));
    }

    @Test
    public void readingEmployeesWithoutOption1ShowsTheListWithoutAdd() {
        ContentActivity content = ManageSteps.signIn(Session.MANAGER_PIN);
        // a role that may read employees (option 4) but not edit them (option 1)
        Launcher.context().getSharedPreferences("CorePrefs", Context.MODE_PRIVATE).edit()
                .putLong("employeePermissions", SecurityRole.MaskReadEmployee).commit();
        assertTrue(SecurityRole.hasSecurityOption(SecurityRole.SecurityOptionReadEmployee, Launcher.context()));
        assertFalse(SecurityRole.hasSecurityOption(SecurityRole.SecurityOptionEditEmployee, Launcher.context()));
        pickModule(content, "Manage");

        Activity list = openManageItem(content, "Employees");
        assertFalse(menuTitles(list).contains("Add"));
        assertFalse(menuTitles(openRow(list, "Maria Lopez")).contains("Edit"));
    }
}
