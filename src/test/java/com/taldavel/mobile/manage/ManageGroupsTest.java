package com.taldavel.mobile.manage;

import static com.taldavel.mobile.manage.ManageSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
import android.view.View;

import com.taldavel.host.Launcher;
import com.taldavel.host.Session;
import com.taldavel.mobile.datamodel.DataContext;
import com.taldavel.mobilelib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Manage → Crews (groups), signed in as the manager. */
@RunWith(RobolectricTestRunner.class)
public class ManageGroupsTest {
    @Test
    public void anAddedCrewListsItsMembersAndCanBeMovedUp() {
        Activity list = openManageItem(openManage(Session.MANAGER_PIN), "Crews");
        assertEquals(Arrays.asList("Field Crew / 3 employees"), rows(list));
        assertTrue(!menuTitles(list).contains("Rearrange"));

        tapMenu(list, "Add");
        confirmDialog(); // "Your changes may be overwritten on the next sync..."
        Activity add = follow(list);
        type(add, R.id.EditTextName, "Crew A");
        tap(add, R.id.ButtonNext);
        Activity members = follow(add);
        tapRow(members, "James Carter");
        tapRow(members, "Maria Lopez");
        tap(members, R.id.ButtonListSave);
        assertEquals(Arrays.asList("James Carter", "Maria Lopez"), rows(members));
        members.onBackPressed();
        back(add, members);
        back(list, add);
        assertEquals(Arrays.asList("Field Crew / 3 employees", "Crew A / 2 employees"), rows(list));

        Activity rearrange = openMenu(list, "Rearrange");
        View row = tapRow(rearrange, "Crew A");
        row.findViewById(R.id.ImageButtonMoveUp).performClick();
        Launcher.idle();
        assertEquals(Arrays.asList("Crew A", "Field Crew"), rows(rearrange));
        // Each kind numbers its own positions from 1; the other kinds' groups keep theirs.
        DataContext dc = new DataContext(Launcher.context());
        dc.open();
        Cursor moved = dc.select("SELECT Guid FROM tb_Group WHERE Kind <> 1 AND ListPosition <> 1");
        assertEquals(0, moved.getCount());
        moved.close();
        dc.close();
    }

    @Test
    public void aRenamedCrewKeepsItsNameAndMemberChanges() {
        Activity list = openManageItem(openManage(Session.MANAGER_PIN), "Crews");
        Activity crew = openRow(list, "Field Crew");
        assertEquals(Arrays.asList("James Carter", "Maria Lopez", "Sofia Reyes"), rows(crew));

        tapMenu(crew, "Rename");
        confirmDialog();
        Activity rename = follow(crew);
        type(rename, R.id.EditTextName, "Field Crew East");
        tap(rename, R.id.ButtonNext);
        back(crew, rename);
        assertEquals("Field Crew East", crew.getTitle().toString());

        tapMenu(crew, "Edit");
        confirmDialog();
        tapRow(crew, "Sofia Reyes");
        tapRow(crew, "Dana Whitfield");
        tap(crew, R.id.ButtonListSave);
        assertEquals(Arrays.asList("James Carter", "Maria Lopez", "Dana Whitfield"), rows(crew));
        crew.finish();
        back(list, crew);
        assertEquals(Arrays.asList("Field Crew East / 3 employees"), rows(list));
    }

    @Test
    public void cancellingAnEditWithEveryMemberUntickedKeepsTheCrew() {
        Activity list = openManageItem(openManage(Session.MANAGER_PIN), "Crews");
        Activity crew = openRow(list, "Field Crew");
        tapMenu(crew, "Edit");
        confirmDialog();
        tapRow(crew, "James Carter");
        tapRow(crew, "Maria Lopez");
        tapRow(crew, "Sofia Reyes");
        tap(crew, R.id.ButtonListCancel);
        assertTrue("Cancel closed the crew screen", !crew.isFinishing());
        assertEquals(Arrays.asList("James Carter", "Maria Lopez", "Sofia Reyes"), rows(crew));
        crew.finish();
        back(list, crew);
        assertEquals(Arrays.asList("Field Crew / 3 employees"), rows(list));
    }
}
