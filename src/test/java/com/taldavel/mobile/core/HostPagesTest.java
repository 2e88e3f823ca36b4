package com.taldavel.mobile.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.viewpager.widget.ViewPager;

import com.taldavel.host.Launcher;
import com.taldavel.host.Session;
import com.taldavel.mobile.common.ModalFullScreenFragmentActivity;
import com.taldavel.mobile.jobclockreader.JobClockReaderTest;
import com.taldavel.mobilelib.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The host's pages /timecard and /timesheet as tabs, and its modal screens. */
@RunWith(RobolectricTestRunner.class)
public class HostPagesTest {
    private String _employeeGuid;

    @After
    public void tearDown() {
        if (_employeeGuid != null)
            Session.cloud().removeEntity(_employeeGuid);
    }

    @Test
    public void timeCardsTabAndTheModalScreensOpenThroughTheHost() {
        ContentActivity content = Session.signIn(Session.WORKER_PIN);
        ((ViewPager) content.findViewById(R.id.viewpager)).setCurrentItem(1);
        Launcher.idle();
        assertTrue(Session.shown(content, "/timecard"));

        String[] screens = { "TimeCardAddTime", "ApprovalDetail", "ApprovalSignature", "ShiftDetails" };
        for (String screen : screens) {
            Session.hostBroadcast("mobile.androidos.views.TimeClockFragment", "navigation", "present", "screen", screen);
            Launcher.follow(JobClockReaderTest.nextStarted(content, ModalFullScreenFragmentActivity.class));
            assertEquals("mobile.androidos.views." + screen + "Fragment", Session.bridge().lastScreenName);
        }
    }

    @Test
    public void aTimesheetEmployeeLandsOnTheTimesheetPage() {
        // A field worker whose entry method is the timesheet (1)
        _employeeGuid = Session.cloud().putEntity("employees",
                "<employee guid=\"3C1D7A52-8F3B-4E0D-9B55-6E2F1A0C7D11\" role=\"C98B8CF6-4A90-4691-ADA6-1A610A77F052\" applicationMask=\"3\">"
                        + "<number>1012</number><firstName>Tess</firstName><lastName>Sheet</lastName><pin>7171</pin>"
                        + "<languageID>0</languageID><entryMethod>1</entryMethod></employee>");
        ContentActivity content = Session.signIn("7171");

        assertTrue(Session.shown(content, "/timesheet"));
    }
}
