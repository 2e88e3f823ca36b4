package com.taldavel.mobile.schedule;

import static org.junit.Assert.assertTrue;

import com.taldavel.host.Session;
import com.taldavel.mobile.core.ContentActivity;
import com.taldavel.mobile.jobclockreader.JobClockReaderTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The legacy Schedules module opens the host's schedule screen. */
@RunWith(RobolectricTestRunner.class)
public class SchedulesTest {
    private String _employeeGuid;

    @After
    public void tearDown() {
        Session.cloud().removeEntity(_employeeGuid);
    }

    @Test
    public void theSchedulesModuleOpensTheHostScheduleScreen() {
        // A field worker with the schedule module (64)
        _employeeGuid = Session.cloud().addEmployee("Sam", "Shift", "1011", "6161",
                "C98B8CF6-4A90-4691-ADA6-1A610A77F052", "1B7BC7A2-59B3-407A-BED3-9C88645F134A", 3 | 64);
        ContentActivity content = Session.signIn("6161");

        JobClockReaderTest.tapModule(content, "Schedules");

        assertTrue(Session.shown(content, "mobile.androidos.views.ScheduleFragment"));
    }
}
