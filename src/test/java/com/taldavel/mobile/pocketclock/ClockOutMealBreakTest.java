package com.taldavel.mobile.pocketclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.taldavel.host.Session;
import com.taldavel.mobile.core.ContentActivity;
import com.taldavel.mobile.util.Constants;
import com.taldavel.mobile.util.Extras;
import com.taldavel.mobilelib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Clock out, and a meal break started and ended early with the meal-break warning. */
@RunWith(RobolectricTestRunner.class)
public class ClockOutMealBreakTest {
    @Test
    public void clockOutAsksForTheCommentAndRecordsTheOut() {
        ContentActivity content = Session.signIn(Session.WORKER_PIN);
        ClockFlow.clockIn(content);
        int sent = Session.cloud().rawEvents().size();

        ClockFlow flow = ClockFlow.present(content, "ClockOut", Extras.create("clockOutAnalyticsFeature", "TimeClock"));
        ((android.widget.EditText) flow.top().findViewById(R.id.EditTextCommentsValue)).setText("Done for the day");
        flow.tap(R.id.ButtonDone);
        assertTrue(flow.describe(), flow.shows("Clock out successful!"));
        flow.finish();

        assertEquals("ClockedOut", Session.bridge().timeClockSiteHubName);
        assertEquals("Riverside Medical Center", Session.bridge().timeClockWorkSiteName);
        assertEquals(Constants.GUID_CLOCK_OUT, ClockFlow.lastEventSent(sent).get("costCodeGuid"));
        assertEquals("Done for the day", Session.cloud().rawEvents().get(Session.cloud().rawEvents().size() - 1).get("comment"));
    }

    @Test
    public void aMealBreakEndedEarlyShowsTheWarningAndOkRecordsTheEnd() {
        ContentActivity content = Session.signIn(Session.WORKER_PIN);
        ClockFlow.clockIn(content);

        Extras start = Extras.create("mealBreakAnalyticsFeature", "TimeClock")
                .putString("activityGuid", Constants.GUID_COST_CODE_MEAL_BREAK)
                .putString("jobsiteGuid", ClockFlow.RIVERSIDE);
        ClockFlow flow = ClockFlow.present(content, "MealBreak", start);
        assertTrue(flow.describe(), flow.shows("Meal break started"));
        flow.finish();
        assertEquals("OnMealBreak", Session.bridge().timeClockSiteHubName);
        int sent = Session.cloud().rawEvents().size();

        Extras end = Extras.create("mealBreakAnalyticsFeature", "TimeClock")
                .putString("activityGuid", ClockFlow.GENERAL_LABOR)
                .putString("jobsiteGuid", ClockFlow.RIVERSIDE)
                .putString("mealBreakScheduledEndTime", "12:30 PM")
                .putBool("isEndingMealBreak", true)
                .putBool("showMealBreakWarning", true);
        flow = ClockFlow.present(content, "MealBreak", end);
        assertTrue(flow.describe(), flow.page() instanceof PocketClockMealBreakWarningFragment);
        assertTrue(flow.shows("Your meal break is not yet complete. The scheduled end time is 12:30 PM."));
        flow.tap(R.id.mealBreakWarningOkButton).tap(R.id.ButtonListDone);
        assertTrue(flow.describe(), flow.shows("Meal break ended"));
        flow.finish();

        assertEquals("ClockedIn", Session.bridge().timeClockSiteHubName);
        assertEquals(ClockFlow.GENERAL_LABOR, ClockFlow.lastEventSent(sent).get("costCodeGuid"));
    }

    @Test
    public void cancelOnTheMealBreakWarningMakesNoEvent() {
        ContentActivity content = Session.signIn(Session.WORKER_PIN);
        ClockFlow.clockIn(content);
        int sent = Session.cloud().rawEvents().size();

        Extras end = Extras.create("mealBreakAnalyticsFeature", "TimeClock")
                .putString("activityGuid", ClockFlow.GENERAL_LABOR)
                .putString("jobsiteGuid", ClockFlow.RIVERSIDE)
                .putBool("showMealBreakWarning", true);
        ClockFlow flow = ClockFlow.present(content, "MealBreak", end);
        flow.tap(R.id.mealBreakWarningCancelButton);

        assertTrue(flow.done());
        assertEquals(sent, Session.cloud().rawEvents().size());
        assertEquals("ClockedIn", Session.bridge().timeClockSiteHubName);
    }
}
