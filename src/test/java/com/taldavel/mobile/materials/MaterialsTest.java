package com.taldavel.mobile.materials;

import static com.taldavel.mobile.ModuleSteps.back;
import static com.taldavel.mobile.ModuleSteps.choose;
import static com.taldavel.mobile.ModuleSteps.menu;
import static com.taldavel.mobile.ModuleSteps.open;
import static com.taldavel.mobile.ModuleSteps.openModule;
import static com.taldavel.mobile.ModuleSteps.rows;
import static com.taldavel.mobile.ModuleSteps.tap;
import static com.taldavel.mobile.ModuleSteps.tapDialogButton;
import static com.taldavel.mobile.ModuleSteps.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.taldavel.host.Session;
import com.taldavel.mobile.core.ContentActivity;
import com.taldavel.mobilelib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Materials usage, signed in as the foreman (application mask bits 4 and 32). */
@RunWith(RobolectricTestRunner.class)
public class MaterialsTest {
    @Test
    public void addThenHistoryViewEditDelete() {
        ContentActivity content = Session.signIn(Session.MANAGER_PIN);
        openModule(content, 4);

        tap(content.findViewById(R.id.ButtonJobsite), R.id.ButtonJobsite);
        choose(content, "All locations", "Oak Street Apartments");
        tap(content.findViewById(R.id.ButtonMaterial), R.id.ButtonMaterial);
        choose(content, "Ready-Mix 4000 PSI");
        assertTrue(Session.shown(content, "cu yd"));
        ((EditText) content.findViewById(R.id.EditTextQuantityValue)).setText("3");
        ((EditText) content.findViewById(R.id.EditTextCommentsValue)).setText("Pour slab");
        tap(content.findViewById(R.id.ButtonSave), R.id.ButtonSave);
        assertEquals("Material usage recorded!", ShadowToast.getTextOfLatestToast());

        tap(content, "History");
        String history = rows(content.getWindow().getDecorView());
        assertTrue(history, history.contains("Ready-Mix 4000 PSI") && history.contains("Oak Street Apartments"));
        tapRow(content, "Ready-Mix 4000 PSI");
        Activity view = open(content);
        assertTrue(Session.shown(view, "3 cu yd"));
        assertTrue(Session.shown(view, "Pour slab"));
        menu(view, 6);
        Activity edit = open(view);
        ((EditText) edit.findViewById(R.id.EditTextQuantityValue)).setText("4.5");
        ((EditText) edit.findViewById(R.id.EditTextCommentsValue)).setText("");
        tap(edit.findViewById(R.id.ButtonSave), R.id.ButtonSave);
        back(edit);
        assertTrue(Session.shown(view, "4.5 cu yd"));
        assertFalse("the cleared comment is still shown", Session.shown(view, "Pour slab"));
        menu(view, 7);
        tapDialogButton("Delete");
        back(view);
        assertFalse(rows(content.getWindow().getDecorView()).contains("Ready-Mix 4000 PSI"));
    }
}
