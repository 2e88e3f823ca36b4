package com.taldavel.mobile.geotrakker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;


import com.google.android.gms.location.LocationResult;
import com.taldavel.host.Launcher;
import com.taldavel.host.Session;
import com.taldavel.mobile.dotnet.DNDataService;
import com.taldavel.mobile.persistentstate.AppSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** GeoTrakker crumbs from the OS's location batches, their send, and jobsite reminders. */
@RunWith(RobolectricTestRunner.class)
public class GeoTrakkerTest {
    static final String FIELD_WORKER_ROLE = "C98B8CF6-4A90-4691-ADA6-1A610A77F052";
    static final String POLICY_GROUP = "1B7BC7A2-59B3-407A-BED3-9C88645F134A";
    /** Crumbing (8) and schedule (64) modules on top of the workers' mask (3). */
    public static final long CRUMBING_MASK = 3 | 8 | 64;
    public static final String GEO_PIN = "5151";
    static final double[] RIVERSIDE = { 38.5816, -121.4944 };
    static final double[] FAR_AWAY = { 38.7000, -121.2000 };

    private static String _employeeGuid;

    /** The OS's part of binding: a bindService to CrumbService connects to this instance. */
    public static CrumbService crumbServiceForBinding() {
        Application app = (Application) Launcher.context();
        CrumbService service = Robolectric.buildService(CrumbService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CrumbService.class), service.onBind(null));
        return service;
    }

    /** An employee with crumbing in the cloud's data (GeoTrakker own via the Field Worker role). */
    public static void addCrumbingEmployee() {
        _employeeGuid = Session.cloud().addEmployee("Gina", "Trakker", "1010", GEO_PIN, FIELD_WORKER_ROLE, POLICY_GROUP, CRUMBING_MASK);
    }

    public static void removeCrumbingEmployee() {
        if (_employeeGuid != null)
            Session.cloud().removeEntity(_employeeGuid);
        _employeeGuid = null;
    }

    /** The OS's part of startService: runs onStartCommand of the given service for its intents. */
    public static void deliverStartedIntents(CrumbService service) {
        Intent intent;
        while ((intent = shadowOf((Application) Launcher.context()).getNextStartedService()) != null)
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(CrumbService.class.getName()))
                service.onStartCommand(intent, 0, 1);
        Launcher.idle();
    }

    static Location fix(double[] at, long time) {
        Location l = new Location("fused");
        l.setLatitude(at[0]);
        l.setLongitude(at[1]);
        l.setAccuracy(8);
        l.setTime(time);
        return l;
    }

    /** A batch from the fused location provider, sent to CrumbLocationReceiver as its PendingIntent does. */
    public static void osDeliversFixes(CrumbService service, Location... fixes) {
        Intent intent = new Intent(Launcher.context(), CrumbLocationReceiver.class);
        intent.putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT", LocationResult.create(Arrays.asList(fixes)));
        Launcher.context().sendBroadcast(intent);
        Launcher.idle();
        deliverStartedIntents(service);
    }

    static int unsent() {
        return new CrumbStore(Launcher.context()).getUnsentCrumbCount();
    }

    /** The reminders shown (ReminderService posts them all under one id; the engine's own one is left out). */
    static List<String> reminderTexts() {
        NotificationManager nm = (NotificationManager) Launcher.context().getSystemService(Context.NOTIFICATION_SERVICE);
        List<String> texts = new ArrayList<>();
        for (Notification n : shadowOf(nm).getAllNotifications())
            if ("Geofence Activity".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE))))
                texts.add(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        return texts;
    }

    private CrumbService _service;

    @Before
    public void setUp() throws Exception {
        Launcher.freshProcess();
        _service = crumbServiceForBinding();
        addCrumbingEmployee();
    }

    @After
    public void tearDown() {
        removeCrumbingEmployee();
        Session.cloud().setSetting("EnableReminders", "0");
    }

    @Test
    public void locationBatchesBecomeCrumbsThatSupportCode11146SendsAndClears() {
        Session.signIn(GEO_PIN);
        assertTrue(_service.isRunning());
        String employee = AppSettings.getEmployeeGuid(Launcher.context());
        long now = System.currentTimeMillis();
        int before = Session.cloud().crumbs().size();

        osDeliversFixes(_service, fix(RIVERSIDE, now - 60000), fix(FAR_AWAY, now));
        assertEquals(2, unsent());

        DNDataService.HandleSupportCode("11146");
        assertEquals("GeoTrakker will send data now", ShadowToast.getTextOfLatestToast());
        Session.waitUntil("the crumbs to be sent", () -> unsent() == 0);

        List<Map<String, String>> sent = Session.cloud().crumbs().subList(before, Session.cloud().crumbs().size());
        assertEquals(2, sent.size());
        Set<String> latitudes = new HashSet<>();
        for (Map<String, String> crumb : sent) {
            assertEquals(employee, crumb.get("employeeGuid"));
            latitudes.add(crumb.get("latitude"));
        }
        assertEquals(Set.of("38.5816", "38.7"), latitudes);
    }

    @Test
    public void arrivingAtAJobsiteRaisesItsReminderAndLeavingItAnother() throws Exception {
        Session.cloud().setSetting("EnableReminders", "1");
        Session.signIn(GEO_PIN);
        long now = System.currentTimeMillis();

        osDeliversFixes(_service, fix(RIVERSIDE, now));
        osDeliversFixes(_service, fix(FAR_AWAY, now + 1000));
        assertEquals(List.of("You are leaving Riverside Medical Center. Please make sure to clock in or out as appropriate"), reminderTexts());

        // Arrival is checked at most once a minute, counted from the first fix away from any site.
        osDeliversFixes(_service, fix(FAR_AWAY, now + 2000));
        Thread.sleep(61000);
        osDeliversFixes(_service, fix(RIVERSIDE, System.currentTimeMillis()));
        assertEquals(List.of("Arriving at Riverside Medical Center. Please make sure to clock in or out as appropriate"), reminderTexts());
    }

    /**
     * Crumbing needs the crumbing module (mask bit 8, or the legacy device switch an older version
     * stored) besides a GeoTrakker option; fixes that arrive without it are dropped.
     */
    @Test
    public void crumbingNeedsTheModuleAndFixesWithoutItAreDropped() {
        Session.signIn(Session.WORKER_PIN);
        Context context = Launcher.context();
        assertFalse(CrumbService.isCrumbingEnabledForEmployee(context));

        osDeliversFixes(_service, fix(RIVERSIDE, System.currentTimeMillis()));
        assertEquals(0, unsent());
        assertFalse(_service.isRunning());

        context.getSharedPreferences("CorePrefs", Context.MODE_PRIVATE).edit().putInt("enableCrumbing", 1).commit();
        assertTrue(CrumbService.isCrumbingEnabledForEmployee(context));
    }
}
