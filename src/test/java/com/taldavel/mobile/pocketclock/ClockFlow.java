package com.taldavel.mobile.pocketclock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.taldavel.host.Launcher;
import com.taldavel.host.Screen;
import com.taldavel.host.Session;
import com.taldavel.mobile.util.Extras;
import com.taldavel.mobilelib.R;

import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Drives the storyboard pages of a clock flow as the system would: each page the app starts is
 * created and resumed, and each page that finishes hands its result to the page that started it.
 */
final class ClockFlow {
    static final String TIME_CLOCK = "mobile.androidos.views.TimeClockFragment";
    static final String RIVERSIDE = "80488FDD-15C0-4B19-91AE-D71478206C12";
    static final String GENERAL_LABOR = "9DE01EDB-52E0-44BE-A088-DFE8959219C6";

    private final List<Activity> _stack = new ArrayList<>();
    private final List<ShadowActivity.IntentForResult> _requests = new ArrayList<>();

    ClockFlow(Activity root) {
        _stack.add(root);
    }

    /** What the host's Time Clock page sends for one of its buttons, with its extras. */
    static ClockFlow present(Activity content, String screen, Extras extras) {
        while (shadowOf(content).getNextStartedActivityForResult() != null)
            ;
        Session.hostBroadcast(TIME_CLOCK, "navigation", "present", "screen", screen, "extras", extras.toJson());
        ClockFlow flow = new ClockFlow(content);
        flow.settle();
        return flow;
    }

    /** Clock in at Riverside on General Labor, as the host does when both are preset, and wait till it is saved. */
    static void clockIn(Activity content) {
        Extras extras = Extras.create("clockInAnalyticsFeature", "TimeClock");
        extras.putString("jobsiteGuid", RIVERSIDE);
        extras.putString("jobsiteName", "Riverside Medical Center");
        extras.putString("activityGuid", GENERAL_LABOR);
        extras.putString("activityName", "General Labor");
        present(content, "ClockIn", extras).tap(R.id.ButtonListDone).finish();
    }

    /** The newest time record the service received after it held sentBefore of them. */
    static java.util.Map<String, String> lastEventSent(int sentBefore) {
        Session.waitUntil("the event at the service", () -> Session.cloud().rawEvents().size() > sentBefore);
        List<java.util.Map<String, String>> events = Session.cloud().rawEvents();
        return events.get(events.size() - 1);
    }

    /** Waits until the last page has saved the event and every page has closed. */
    void finish() {
        Session.waitUntil("the clock pages to close", () -> {
            settle();
            return done();
        });
    }

    /** The page on top, after the started pages were opened and the finished ones closed. */
    Activity top() {
        return _stack.get(_stack.size() - 1);
    }

    /** The fragment the top page shows. */
    androidx.fragment.app.Fragment page() {
        return ((androidx.fragment.app.FragmentActivity) top()).getSupportFragmentManager().findFragmentById(R.id.frame);
    }

    boolean done() {
        return _stack.size() == 1;
    }

    void settle() {
        boolean changed = true;
        while (changed) {
            changed = false;
            Activity top = top();
            if (_stack.size() > 1 && top.isFinishing()) {
                ShadowActivity.IntentForResult request = _requests.remove(_requests.size() - 1);
                _stack.remove(_stack.size() - 1);
                shadowOf(top()).callOnActivityResult(request.requestCode, shadowOf(top).getResultCode(), shadowOf(top).getResultIntent());
                Launcher.idle();
                changed = true;
            } else {
                ShadowActivity.IntentForResult request = shadowOf(top).getNextStartedActivityForResult();
                // The location permission request goes to the system, not to a page.
                while (request != null && request.intent.getComponent() == null)
                    request = shadowOf(top).getNextStartedActivityForResult();
                if (request != null) {
                    _requests.add(request);
                    _stack.add(Launcher.follow(request.intent));
                    changed = true;
                }
            }
        }
    }

    /** Taps the list row showing that text on the top page. */
    ClockFlow pick(String text) {
        ListView list = top().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            if (Screen.visibleTexts(row).contains(text)) {
                list.performItemClick(row, i, adapter.getItemId(i));
                Launcher.idle();
                settle();
                return this;
            }
        }
        throw new AssertionError("no row " + text + " in " + rows());
    }

    List<String> rows() {
        ListView list = top().findViewById(android.R.id.list);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            texts.add(String.join(" / ", Screen.visibleTexts(list.getAdapter().getView(i, null, list))));
        return texts;
    }

    /** Taps a button of the top page. */
    ClockFlow tap(int id) {
        top().findViewById(id).performClick();
        Launcher.idle();
        settle();
        return this;
    }

    boolean shows(String text) {
        return Session.shown(top(), text);
    }

    String describe() {
        return Screen.describe(top());
    }
}
