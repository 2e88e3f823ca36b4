package com.taldavel.mobile.pocketclock;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.taldavel.host.Launcher;
import com.taldavel.host.Session;
import com.taldavel.mobile.datamodel.DataContext;
import com.taldavel.mobile.datamodel.FormatSql;


import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** What the host's time-clock pages send and the pages a user steps through, shared by the clock tests. */
final class ClockFlows {
    static final String CLOCK_FOR_PAGE = "mobile.androidos.views.ClockForFragment";
    static final String FIELD_CREW = "B768F922-6729-4BCA-A9C7-CCB7CB54A215";
    static final String MARIA = "19A2843E-0643-4DD8-B85E-4F8A0F086ED2";
    static final String JAMES = "8186CE7A-6103-4CBF-85E2-81D8ED52DFC2";
    static final String MANAGER = "EFF40379-D1B4-4B61-B4E6-F9580BA2AB31";
    static final String RIVERSIDE = "80488FDD-15C0-4B19-91AE-D71478206C12";
    static final String GENERAL_LABOR = "9DE01EDB-52E0-44BE-A088-DFE8959219C6";

    private ClockFlows() {
    }

    /** The extras the host's ClockFor page sends to clock someone, or a crew, in or out; without a date for now. */
    static String clockForExtras(boolean in, String who, boolean crew, Date when) {
        String date = when == null ? "" : "\"selectedDate\":\"" + new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'0000'").format(when) + "\",";
        return "{\"Strings\":{\"" + (crew ? "crewGuid" : "employeeGuid") + "\":\"" + who + "\",\"employeeCrewName\":\"Field Crew\","
                + date + "\"jobsiteGuid\":\"" + RIVERSIDE + "\",\"jobsiteName\":\"Riverside Medical Center\","
                + "\"activityGuid\":\"" + GENERAL_LABOR + "\",\"activityName\":\"01-100 General Labor\"},"
                + "\"Bools\":{\"isClockInFor\":" + in + "}}";
    }

    static void presentClockFor(String extras) {
        Session.hostBroadcast(CLOCK_FOR_PAGE, "navigation", "present", "screen", "ClockFor", "extras", extras);
    }

    /** Puts back the service settings a test changed; the replacement service outlives each test. */
    static void restoreSettings() {
        Session.cloud().setEmSetting("sendAfterClockIn", "true");
        Session.cloud().setEmSetting("crewConfirmation", "true");
        Session.cloud().setEmSetting("crewSizeLimit", "20");
        Session.cloud().setEmSetting("crewSizeWarning", "10");
    }

    /** Request codes of the pages opened by next, for handing their results back. */
    private static final java.util.Map<Activity, Integer> requestCodes = new java.util.WeakHashMap<>();

    /** Forgets what was started so far (e.g. the permission request at sign-in). */
    static void forgetStarted(Activity any) {
        while (shadowOf(any).getNextStartedActivity() != null)
            ;
        while (shadowOf(any).getNextStartedActivityForResult() != null)
            ;
    }

    /** The app page started next, if any, without opening it. */
    static Intent startedPage(Activity any) {
        Intent intent;
        while ((intent = shadowOf(any).peekNextStartedActivity()) != null && intent.getComponent() == null)
            shadowOf(any).getNextStartedActivity();
        return intent;
    }

    /** Opens the app page started next, as the system would. */
    static Activity next(Activity any) {
        Intent intent = startedPage(any);
        assertNotNull("no page was started", intent);
        shadowOf(any).getNextStartedActivity();
        Integer requestCode = null;
        org.robolectric.shadows.ShadowActivity.IntentForResult request;
        while ((request = shadowOf(any).peekNextStartedActivityForResult()) != null) {
            shadowOf(any).getNextStartedActivityForResult();
            if (request.intent.filterEquals(intent)) {
                requestCode = request.requestCode;
                break;
            }
        }
        Activity page = Launcher.follow(intent);
        if (requestCode != null)
            requestCodes.put(page, requestCode);
        return page;
    }

    /** Hands a finished page's result back to the activity that started it, as the system does. */
    static void returnResult(Activity child, Activity parent) {
        shadowOf(parent).callOnActivityResult(requestCodes.get(child), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        Launcher.idle();
    }

    /** The confirmation page's save takes at least 2.75 s on a background task; waits until it has moved on. */
    static void waitForSave(Activity confirmation) {
        Session.waitUntil("the clock event to be saved", confirmation::isFinishing);
    }

    /** The manager clocks the Field Crew in from the ClockFor page, through the crew page and the confirmation. */
    static void clockCrewIn(Activity content) {
        forgetStarted(content);
        presentClockFor(clockForExtras(true, FIELD_CREW, true, null));
        Activity crew = next(content);
        crew.findViewById(com.taldavel.mobilelib.R.id.ButtonListDone).performClick();
        waitForSave(next(crew));
    }

    /** The manager clocks one employee in from the ClockFor page, at the given time. */
    static void clockIn(Activity content, String employeeGuid, Date when) {
        forgetStarted(content);
        presentClockFor(clockForExtras(true, employeeGuid, false, when));
        waitForSave(next(content));
    }

    /** Shows the Time Clock tab with that title, as a swipe or a tap on the tab does. */
    static void showTab(Activity content, String title) {
        androidx.viewpager.widget.ViewPager pager = content.findViewById(com.taldavel.mobilelib.R.id.viewpager);
        for (int i = 0; i < pager.getAdapter().getCount(); i++)
            if (title.contentEquals(pager.getAdapter().getPageTitle(i))) {
                pager.setCurrentItem(i);
                Launcher.idle();
                return;
            }
        throw new AssertionError("no tab " + title);
    }

    /** The options menu as the action bar would build it for the activity's visible fragments. */
    static android.view.Menu optionsMenu(Activity activity) {
        android.view.Menu menu = new org.robolectric.fakes.RoboMenu(activity);
        activity.onCreatePanelMenu(android.view.Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(android.view.Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu;
    }

    /** Taps an options menu item. */
    static void tapMenu(Activity activity, int itemId) {
        android.view.Menu menu = optionsMenu(activity);
        activity.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, menu.findItem(itemId));
        Launcher.idle();
    }

    /** Taps the list row showing that text. */
    static void tapRow(android.widget.ListView list, String text) {
        View row = rowShowing(list, text);
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        Launcher.idle();
    }

    /** The host's page asks for a sync; waits until it is over (its last step needs the main looper). */
    static void sync(String hostPage) {
        Session.hostBroadcast(hostPage, "command", "sync");
        Session.waitUntil("the sync", () -> com.taldavel.mobile.synchronization.Synchronizer.ActiveInstance == null);
    }

    /** Whether the replacement service has received the time record. */
    static boolean sent(String knownEventGuid) {
        return Session.cloud().rawEvents().stream().anyMatch(e -> knownEventGuid.equalsIgnoreCase(e.get("guid")));
    }

    static List<String[]> rows(String sql) {
        DataContext dc = new DataContext(Launcher.context());
        dc.open();
        List<String[]> rows = new ArrayList<>();
        Cursor cursor = dc.select(sql);
        while (!cursor.isAfterLast()) {
            String[] row = new String[cursor.getColumnCount()];
            for (int i = 0; i < row.length; i++)
                row[i] = FormatSql.stringFromSql(cursor, i);
            rows.add(row);
            cursor.moveToNext();
        }
        cursor.close();
        dc.close();
        return rows;
    }

    /** The list row views whose texts include the given text. */
    static View rowShowing(ViewGroup list, String text) {
        for (int i = 0; i < list.getChildCount(); i++)
            if (com.taldavel.host.Screen.visibleTexts(list.getChildAt(i)).contains(text))
                return list.getChildAt(i);
        throw new AssertionError("no row showing " + text);
    }

    static Context context() {
        return Launcher.context();
    }
}
