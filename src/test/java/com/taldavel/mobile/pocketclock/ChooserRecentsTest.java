package com.taldavel.mobile.pocketclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.taldavel.host.Session;
import com.taldavel.mobile.core.ContentActivity;
import com.taldavel.mobile.util.Extras;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Recents as the choosers use them: a pick is listed under Recents next time, and picking it there returns it to the host. */
@RunWith(RobolectricTestRunner.class)
public class ChooserRecentsTest {
    @Test
    public void thePickedEmployeeIsListedUnderRecentsNextTime() {
        ContentActivity content = Session.signIn(Session.MANAGER_PIN);
        ClockFlow first = ClockFlow.present(content, "EmployeeChooser", Extras.create("multipleEmployee", false));
        first.pick("Employees").pick("All employees").pick("James Carter");
        assertTrue(first.done());
        Session.bridge().lastDismissedExtras = null;

        ClockFlow second = ClockFlow.present(content, "EmployeeChooser", Extras.create("multipleEmployee", false));
        second.pick("Recents");
        assertEquals("Recents", second.top().getTitle().toString());
        assertEquals(1, second.rows().size());
        second.pick("James Carter");

        assertTrue(second.done());
        assertEquals("EmployeeChooser", Session.bridge().lastDismissedScreen);
        assertTrue(Session.bridge().lastDismissedExtras.contains("8186ce7a-6103-4cbf-85e2-81d8ed52dfc2"));
    }
}
