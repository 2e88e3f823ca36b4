package com.taldavel.mobile.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.taldavel.host.Launcher;
import com.taldavel.host.Session;
import com.taldavel.mobilelib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The drawer lists the signed-in employee's modules; a pick shows the module. */
@RunWith(RobolectricTestRunner.class)
public class ModuleDrawerTest {
    /** Opens the drawer with the home button and taps the module's row. */
    static void pick(ContentActivity content, int moduleId) {
        content.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        Launcher.idle();
        ListView list = content.findViewById(R.id.ListView);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            if (((ModuleListItem) adapter.getItem(i)).getId() == moduleId)
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
        Launcher.idle();
    }

    @Test
    public void drawerListsTheWorkersModulesAndAPickShowsIt() {
        ContentActivity content = Session.signIn(Session.WORKER_PIN);

        ListView list = content.findViewById(R.id.ListView);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            titles.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.ListItemTitle)).getText().toString());
        assertEquals(Arrays.asList("Time Clock", "JobClock Reader", "Field Notes", "Forms", "GeoTrakker", "Expenses", "Manage", "Settings", "Help"), titles);

        pick(content, ModuleListAdapter.ITEM_FIELD_NOTES);

        assertEquals("Field Notes", content.getSupportActionBar().getTitle().toString());
        assertTrue(Session.shown(content, "Add"));
        assertTrue(Session.shown(content, "History"));
    }
}
