package com.taldavel.mobile.manage;

import static com.taldavel.mobile.manage.ManageSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.taldavel.host.Session;
import com.taldavel.mobile.dotnet.CostCodeDetailsInfo;
import com.taldavel.mobilelib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Manage → Cost Codes, signed in as the manager. */
@RunWith(RobolectricTestRunner.class)
public class ManageCostCodesTest {
    @Test
    public void anAddedCostCodeIsListedShownAndPushedToTheHost() {
        Activity list = openManageItem(openManage(Session.MANAGER_PIN), "Cost Codes");
        assertEquals("01-100 / General Labor", rows(list).get(0));

        Activity add = openMenu(list, "Add");
        type(add, R.id.EditTextNameValue, "Drywall");
        type(add, R.id.EditTextIdNumberValue, "09-250");
        type(add, R.id.EditTextNameSpanishValue, "Tablaroca");
        tap(add, R.id.ButtonSave);
        back(list, add);

        CostCodeDetailsInfo pushed = Session.bridge().createdCostCodes.get(0);
        assertEquals("Drywall", pushed.Name);
        Activity view = openRow(list, "Drywall");
        assertTrue(shows(view, "09-250"));
        assertTrue(shows(view, "Tablaroca"));
    }

    /** Cost codes from the cloud service, or pushed to the host, are read-only; one added offline is not. */
    @Test
    public void aCostCodeAddedOfflineCanBeEdited() {
        Activity list = openManageItem(openManage(Session.MANAGER_PIN), "Cost Codes");
        goOffline();
        Activity add = openMenu(list, "Add");
        type(add, R.id.EditTextNameValue, "Drywall");
        tap(add, R.id.ButtonSave);
        back(list, add);
        assertTrue(Session.bridge().createdCostCodes.isEmpty());

        Activity view = openRow(list, "Drywall");
        Activity edit = openMenu(view, "Edit");
        type(edit, R.id.EditTextNameValue, "Drywall Finishing");
        type(edit, R.id.EditTextNameFrenchValue, "Finition de cloisons");
        tap(edit, R.id.ButtonSave);
        back(view, edit);
        assertTrue(shows(view, "Drywall Finishing"));
        assertTrue(shows(view, "Finition de cloisons"));
    }
}
