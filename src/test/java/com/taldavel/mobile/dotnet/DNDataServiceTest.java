package com.taldavel.mobile.dotnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.location.LocationResult;
import com.taldavel.host.Launcher;
import com.taldavel.host.Screen;
import com.taldavel.host.Session;
import com.taldavel.mobile.core.ContentActivity;
import com.taldavel.mobile.geotrakker.CrumbLocationReceiver;
import com.taldavel.mobile.geotrakker.CrumbService;
import com.taldavel.mobile.util.Extras;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

/**
 * DNDataService called as the host calls it, after sign-in, answering from what the sync
 * brought from the replacement cloud service (stubs/cloudstub/company.xml).
 */
@RunWith(RobolectricTestRunner.class)
public class DNDataServiceTest {
    static final String TIME_CLOCK = "mobile.androidos.views.TimeClockFragment";
    static final String MARIA = "19A2843E-0643-4DD8-B85E-4F8A0F086ED2";
    static final String DANA = "EFF40379-D1B4-4B61-B4E6-F9580BA2AB31";
    static final String FIELD_CREW = "B768F922-6729-4BCA-A9C7-CCB7CB54A215";
    static final String RIVERSIDE = "80488FDD-15C0-4B19-91AE-D71478206C12";
    static final String OAK_STREET = "9F36635B-FCDA-42ED-A3C6-14627EC144A2";
    static final String YARD = "80CE00EB-13BD-427A-B267-B6FDA05F016D";
    static final String SACRAMENTO_JOBS = "261351DE-A77A-409D-89A8-4519CA0B9F64";
    static final String GENERAL_LABOR = "9DE01EDB-52E0-44BE-A088-DFE8959219C6";
    static final String STEEL_ERECTION = "B6A92775-2E9C-45F5-AE19-DA15B85A60B9";
    static final String CONCRETE_AND_STEEL = "A0C671BC-98F2-4E59-9BBC-BC14DA9CEE67";
    static final String EXCAVATOR = "E0FC535C-59C7-4A12-AE25-53E12A4AD8AF";
    static final String HEAVY_EQUIPMENT = "6D04629C-D720-48D4-814F-6057CFF53C49";
    static final String FUEL = "FB63953F-8FF1-485F-B06F-42CEEE1A8D96";
    static final String LODGING = "508FCA49-BC0A-4384-8FCD-CC53A43C373D";

    private CrumbService _crumbService;

    /** What the OS does when CoreApplication binds its own CrumbService. */
    @Before
    public void answerCrumbServiceBinding() {
        _crumbService = Robolectric.buildService(CrumbService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(Launcher.context(), CrumbService.class), _crumbService.onBind(null));
    }

    @Test
    public void employeesAreTheSyncedStaffPlusOnesTheHostAdds() {
        Session.signIn(Session.MANAGER_PIN);

        assertEquals(Arrays.asList("Carter", "Lopez", "Reyes", "Whitfield"), synced(map(DNDataService.FetchAllEmployees(), EmployeeInfo::getLastName)));
        assertEquals(Arrays.asList("Carter", "Lopez", "Reyes", "Whitfield"), synced(map(DNDataService.FetchEmployeesInViewset(), EmployeeInfo::getLastName)));
        assertEquals(Arrays.asList("Carter", "Lopez", "Reyes"), map(DNDataService.FetchEmployeesInGroup(FIELD_CREW), EmployeeInfo::getLastName));
        GroupInfo crew = DNDataService.FetchEmployeeGroups().get(0);
        assertEquals("Field Crew", crew.getName());
        assertEquals(3, crew.getQuantity());
        assertEquals("Field Crew (3)", DNDataService.GetCrewNameInViewset(FIELD_CREW));
        EmployeeDetailsInfo maria = DNDataService.FetchEmployee(MARIA);
        assertEquals("1001", maria.Number);
        assertEquals("maria.lopez@taldavel-demo.example", maria.Email);
        assertTrue(DNDataService.EmployeeViewsetIncludesEmployee(DANA, MARIA));
        assertTrue(DNDataService.EmployeeViewsetIncludesOthers());
        KeytabInfo keytab = DNDataService.fetchKeytabsForEmployee(MARIA).get(0);
        assertEquals("KT00104417", keytab.getSerial());
        assertEquals("2024-01-08T07:00:00.0000000", keytab.getIssued());
        assertTrue(DNDataService.fetchGuidsWithActiveAssignments().containsAll(Arrays.asList(MARIA, RIVERSIDE)));

        EmployeeDetailsInfo added = new EmployeeDetailsInfo();
        added.FirstName = "Luis";
        added.LastName = "Ortega";
        added.Number = "1005";
        added.Pin = "5678";
        added.HireDate = "2024-05-01T00:00:00.0000000";
        assertTrue(DNDataService.AddEmployee(added));
        assertTrue(map(DNDataService.FetchAllEmployees(), EmployeeInfo::getLastName).contains("Ortega"));
    }

    @Test
    public void locationsAreTheSyncedJobsitesAndAnAddressChangeIsKept() {
        Session.signIn(Session.MANAGER_PIN);

        assertEquals(Arrays.asList("County Equipment Yard", "Oak Street Apartments", "Riverside Medical Center"),
                map(DNDataService.FetchAllLocations(), l -> l.Name));
        assertEquals(3, DNDataService.FetchLocationCount());
        LocationDetailsInfo riverside = DNDataService.FetchLocation(RIVERSIDE);
        assertEquals("J-100", riverside.Number);
        assertEquals("1200 River Road", riverside.Address1);
        assertEquals("Sacramento Jobs", DNDataService.FetchLocationGroups().get(0).getName());
        assertEquals(Arrays.asList("Y-001", "J-100"), map(DNDataService.FetchLocationsInGroup(SACRAMENTO_JOBS), l -> l.Number));
        assertTrue(DNDataService.LocationViewsetIncludesCostCode(OAK_STREET, GENERAL_LABOR));
        assertFalse(DNDataService.LocationViewsetIncludesCostCode(OAK_STREET, STEEL_ERECTION));
        assertTrue(DNDataService.LocationViewsetIncludesCostCode(RIVERSIDE, STEEL_ERECTION));

        try {
            DNDataService.UpdateLocationAddress(YARD, "90 Industrial Way", null, "Sacramento", "CA", "95691", 38.58, -121.53);
            LocationDetailsInfo yard = DNDataService.FetchLocation(YARD);
            assertEquals("90 Industrial Way", yard.Address1);
            assertEquals("Sacramento", yard.City);
        } finally {
            // the local data outlives the test in this JVM, and a later sync would send the change
            DNDataService.UpdateLocationAddress(YARD, "88 Industrial Way", null, "West Sacramento", "CA", "95691", 38.5805, -121.5302);
        }
    }

    @Test
    public void costCodesAreTheSyncedActivitiesNarrowedByALocationsList() {
        Session.signIn(Session.MANAGER_PIN);

        assertEquals(Arrays.asList("01-100", "03-300", "05-120", "09-900", "MB"), map(DNDataService.FetchAllCostCodes(), c -> c.Number));
        assertEquals("General Labor", DNDataService.FetchCostCode(GENERAL_LABOR).Name);
        GroupInfo group = DNDataService.FetchCostCodeGroups().get(0);
        assertEquals("Concrete and Steel", group.getName());
        assertEquals(2, group.getQuantity());
        assertEquals(Arrays.asList("Concrete Forming", "Steel Erection"), map(DNDataService.FetchCostCodesInGroup(CONCRETE_AND_STEEL), c -> c.Name));
        // Oak Street lists General Labor, Concrete Forming and Painting only
        assertEquals(Arrays.asList("General Labor", "Concrete Forming", "Painting"), map(DNDataService.FetchCostCodesInViewset(OAK_STREET), c -> c.Name));
        assertEquals(1, DNDataService.FetchCostCodeGroupsInViewset(OAK_STREET).get(0).getQuantity());
        assertEquals(Arrays.asList("Concrete Forming"), map(DNDataService.FetchCostCodesInGroupInViewset(CONCRETE_AND_STEEL, OAK_STREET), c -> c.Name));
    }

    @Test
    public void equipmentIsTheSyncedEquipment() {
        Session.signIn(Session.MANAGER_PIN);

        assertEquals(Arrays.asList("Bobcat S650", "CAT 320 Excavator", "Honda EU7000 Generator"), map(DNDataService.FetchAllEquipment(), e -> e.Name));
        assertEquals(3, DNDataService.FetchEquipmentCount());
        assertEquals("EQ-01", DNDataService.FetchEquipment(EXCAVATOR).Number);
        assertEquals("Heavy Equipment", DNDataService.FetchEquipmentGroups().get(0).getName());
        assertEquals(Arrays.asList("EQ-02", "EQ-01"), map(DNDataService.FetchEquipmentInGroup(HEAVY_EQUIPMENT), e -> e.Number));
    }

    @Test
    public void groupsAreTheSyncedGroups() {
        Session.signIn(Session.MANAGER_PIN);

        assertEquals("Field Crew", DNDataService.FetchGroup(FIELD_CREW).getName());
        for (int kind = 1; kind <= 4; kind++)
            assertTrue("kind " + kind, DNDataService.ThereAreNonEmptyGroupsWithKind(kind));
    }

    @Test
    public void recentsAreWhatTheHostMarkedNewestFirst() {
        Session.signIn(Session.MANAGER_PIN);

        DNDataService.AddRecentEntities(2, new ArrayList<>(Arrays.asList(RIVERSIDE)));
        DNDataService.AddRecentEntities(3, new ArrayList<>(Arrays.asList(GENERAL_LABOR)));
        DNDataService.AddRecentEntities(4, new ArrayList<>(Arrays.asList(EXCAVATOR)));
        DNDataService.AddRecentEntities(1, new ArrayList<>(Arrays.asList(MARIA)));

        List<RecentEntityInfo> recents = DNDataService.FetchRecentEntities(2);
        assertEquals(Arrays.asList(MARIA, GENERAL_LABOR), map(recents, r -> r.Guid));
        assertEquals("Maria Lopez", recents.get(0).Title);
        assertEquals(1, recents.get(0).Kind);
        assertEquals("Riverside Medical Center", DNDataService.FetchRecentLocations().get(0).Name);
        assertEquals("General Labor", DNDataService.FetchRecentCostCodes().get(0).Name);
        assertEquals("General Labor", DNDataService.FetchRecentCostCodesInViewset(OAK_STREET).get(0).Name);
        assertEquals("Lopez", DNDataService.FetchRecentEmployees().get(0).getLastName());
        assertEquals("CAT 320 Excavator", DNDataService.FetchRecentEquipment().get(0).Name);
    }

    @Test
    public void eventsAndMealPolicyFollowAPerformClockIn() {
        ContentActivity content = Session.signIn(Session.WORKER_PIN);

        clockIn(content);

        KnownEventInfo event = DNDataService.FetchMostRecentEventForEmployee(MARIA);
        assertEquals(RIVERSIDE, event.getLocationGuid());
        assertEquals("Riverside Medical Center", event.getLocationName());
        assertEquals(GENERAL_LABOR, event.getCostCodeGuid());
        KnownEventInfo clockedIn = DNDataService.FetchEmployeesClockedInWithMealBreak().get(0);
        assertEquals("Maria", clockedIn.getEmployee().getFirstName());
        assertEquals("General Labor", clockedIn.getCostCodeName());
        assertFalse(clockedIn.getIsOnMealBreak());
        assertTrue(clockedIn.getEmployeeHasMealBreakPolicy());
        assertTrue(DNDataService.UserHasMealPolicy());
        assertTrue(DNDataService.UserHasMealPolicy(DANA));
        assertTrue(DNDataService.HasAtLeastOneEmployeeInViewsetInMealBreakPolicy());
    }

    @Test
    public void performClockForClocksInAnEmployeeOfTheManagersCrew() {
        ContentActivity content = Session.signIn(Session.MANAGER_PIN);
        String start = secondsAgo(1);

        Extras extras = new Extras();
        extras.putBool("isClockInFor", true);
        extras.putString("selectedDate", DNDataService.formatRoundTripDate(new Date()));
        extras.putString("employeeGuid", MARIA);
        extras.putString("employeeCrewName", "Maria Lopez");
        extras.putString("jobsiteGuid", RIVERSIDE);
        extras.putString("jobsiteName", "Riverside Medical Center");
        extras.putString("activityGuid", GENERAL_LABOR);
        extras.putString("activityName", "General Labor");
        DNDataService.PerformClockFor(Session.hostScreen(TIME_CLOCK), extras.toJson());
        Launcher.idle();

        Activity page = nextPage(content);
        assertTrue(Screen.describe(page), Session.shown(page, "Clock in successful!"));
        assertTrue(Session.shown(page, "Maria Lopez"));
        assertEquals(RIVERSIDE, waitForEventSince(MARIA, start).getLocationGuid());
    }

    @Test
    public void formsDataReadsASyncedItemsField() {
        Session.signIn(Session.WORKER_PIN);

        // a material item's code field
        assertEquals("MAT-001", DNDataService.FetchValueForDataTypeItem("53B20D5F-B2D8-412D-A5A5-1E774B1D5073", "4627377C-869B-4645-901F-DA0C2D4977EE"));
    }

    @Test
    public void expensesAreAddedListedChangedAndDeleted() {
        Session.signIn(Session.WORKER_PIN);
        assertEquals(Arrays.asList("Fuel", "Lodging", "Meals", "Tolls and Parking"), map(DNDataService.fetchExpenseTypes(), t -> t.name));

        ExpenseInfo expense = new ExpenseInfo();
        expense.date = "2024-03-05T07:08:09.0000000";
        expense.amount = "12.50";
        expense.comments = "diesel";
        expense.employeeId = MARIA;
        expense.locationId = RIVERSIDE;
        expense.typeId = FUEL;
        assertTrue(DNDataService.addNewExpense(expense));

        ExpenseInfo listed = expenseWithComment("diesel");
        assertEquals("12.50", listed.amount);
        assertEquals("Riverside Medical Center", listed.locationName);
        assertEquals("Fuel", listed.typeName);
        assertEquals("Maria Lopez", listed.employeeName);
        assertFalse(listed.sent);
        Session.waitUntil("the expense's SiteHub event", () -> hasSiteHubEvent("EXPENSECREATE", RIVERSIDE));

        listed.amount = "40.00";
        listed.typeId = LODGING;
        listed.date = "2024-03-06T08:00:00.0000000";
        assertTrue(DNDataService.updateUnsentExpense(listed));
        ExpenseInfo changed = DNDataService.fetchExpense(listed.guid);
        assertEquals("40.00", changed.amount);
        assertEquals("Lodging", changed.typeName);

        assertTrue(DNDataService.deleteUnsentExpense(listed.guid));
        assertNull(expenseWithComment("diesel"));
    }

    @Test
    public void aFieldNoteOnAJobsiteIsListedAndGoesToItsSiteHub() {
        Session.signIn(Session.WORKER_PIN);

        FieldNoteInfo note = new FieldNoteInfo();
        note.kind = 2;
        note.entityId = RIVERSIDE;
        note.note = "Gate locked";
        note.photoPaths = new ArrayList<>();
        note.recordingPaths = new ArrayList<>();
        assertTrue(DNDataService.addNewFieldNote(note));

        FieldNoteInfo listed = DNDataService.fetchFieldNotes().get(0);
        assertEquals("Gate locked", listed.note);
        assertEquals(2, (int) listed.kind);
        assertEquals("Riverside Medical Center", listed.entityName);
        Session.waitUntil("the field note's SiteHub event", () -> hasSiteHubEvent("FIELDNOTECREATE", RIVERSIDE));
    }

    @Test
    public void crumbsFedAsTheOsWouldAreSentOnSupportCodeAndReadBackForTheDay() {
        String guid = Session.cloud().addEmployee("Ana", "Cruz", "1004", "4567",
                "C98B8CF6-4A90-4691-ADA6-1A610A77F052", "1B7BC7A2-59B3-407A-BED3-9C88645F134A", 11);
        try {
            Session.signIn("4567");
            assertTrue(DNDataService.IsGeoTrakkerEnabled());
            assertTrue(DNDataService.IsGeoTrakkerEngineRunning());

            deliverFixes(fix(38.5816, -121.4944, 60000), fix(38.5820, -121.4950, 0));
            assertEquals(2, DNDataService.GetUnsentCrumbCount());

            DNDataService.HandleSupportCode(DNDataService.SUPPORT_SEND_CRUMBS);
            Session.waitUntil("the crumbs to be sent", () -> DNDataService.GetUnsentCrumbCount() == 0);
            assertEquals(2, Session.cloud().crumbs().stream().filter(c -> guid.equals(c.get("employeeGuid"))).count());

            ArrayList<CrumbInfo> crumbs = DNDataService.GetCrumbs(guid, LocalDate.now());
            assertEquals(2, crumbs.size());
            assertTrue(map(crumbs, c -> c.latitude).containsAll(Arrays.asList(38.5816, 38.582)));
        } finally {
            Session.cloud().removeEntity(guid);
        }
    }

    @Test
    public void aJobClockCollectionGoesToTheHostsSiteHub() {
        Session.signIn(Session.WORKER_PIN);

        DNDataService.SendJobClockCollectionToSiteHub(RIVERSIDE, new Date(), MARIA, 1);

        Session.waitUntil("the SiteHub event", () -> hasSiteHubEvent("JOBCLOCKCOLLECT", RIVERSIDE));
        Bundle event = Session.bridge().siteHubEvents.get(0);
        assertEquals(MARIA, event.getString("Custom1"));
    }

    @Test
    public void timeHelpersRoundTripAndAcceptTheDeviceClockWithoutANetworkTime() {
        Session.signIn(Session.WORKER_PIN);

        // the host's DateTime.ToString("o") form: seven fraction digits, in 100 ns ticks
        String text = "2024-03-05T07:08:09.5000000";
        assertEquals(text, DNDataService.formatRoundTripDate(DNDataService.convertDateFromString(text)));
        // the network time server cannot be reached here
        assertTrue(DNDataService.compareNetworkTime(2));
    }

    @Test
    public void theSyncPushesJobClocksAndKeytabsInTheBridgesParameterOrder() {
        Session.signIn(Session.WORKER_PIN);

        // jobClocksUpdaterAdd(locationGuid, clockGuid, clockDate, jobClockSerial)
        assertTrue(pushed(Session.bridge().jobClocks, 0, RIVERSIDE, 2, "2024-02-01T07:00:00.0000000", 3, "JC00012345"));
        // keytabSetUpdaterAdd(costCodeGuid, serial, date, employeeGuid)
        assertTrue(pushed(Session.bridge().keytabSets, 1, "KT00104417", 2, "2024-01-08T07:00:00.0000000", 3, MARIA));
    }

    @Test
    public void unknownGuidsAndMissingArgumentsGiveNullOrEmpty() {
        Session.signIn(Session.WORKER_PIN);
        String unknown = "00000000-0000-0000-0000-000000000001";

        assertNull(DNDataService.FetchEmployee(unknown));
        assertNull(DNDataService.FetchLocation(unknown));
        assertNull(DNDataService.FetchCostCode(unknown));
        assertNull(DNDataService.FetchEquipment(unknown));
        assertNull(DNDataService.FetchGroup(unknown));
        assertNull(DNDataService.GetCrewNameInViewset(unknown));
        assertNull(DNDataService.GetCrumbs(null, LocalDate.now()));
        assertNull(DNDataService.fetchExpense(unknown).guid);
    }

    // Helpers

    static <T, R> List<R> map(List<T> list, Function<T, R> f) {
        List<R> out = new ArrayList<>();
        for (T t : list)
            out.add(f.apply(t));
        return out;
    }

    /** The names of the company.xml employees, in the order given (the local data may hold others from earlier tests). */
    static List<String> synced(List<String> lastNames) {
        List<String> out = new ArrayList<>(lastNames);
        out.retainAll(Arrays.asList("Carter", "Lopez", "Reyes", "Whitfield"));
        return out;
    }

    /** Whether one entry has these values at these positions: index, value, index, value, ... */
    static boolean pushed(List<String[]> entries, Object... expected) {
        outer:
        for (String[] entry : entries) {
            for (int i = 0; i < expected.length; i += 2)
                if (!expected[i + 1].equals(entry[(Integer) expected[i]]))
                    continue outer;
            return true;
        }
        return false;
    }

    static ExpenseInfo expenseWithComment(String comment) {
        for (ExpenseInfo e : DNDataService.fetchExpenses())
            if (comment.equals(e.comments))
                return e;
        return null;
    }

    static String secondsAgo(int seconds) {
        return DNDataService.formatRoundTripDate(new Date(System.currentTimeMillis() / 1000 * 1000 - seconds * 1000L));
    }

    /** The employee's newest clock event, once one at or after start (round-trip text) is stored. */
    static KnownEventInfo waitForEventSince(String employeeGuid, String start) {
        Session.waitUntil("the clock event", () -> {
            KnownEventInfo e = DNDataService.FetchMostRecentEventForEmployee(employeeGuid);
            return e != null && e.getEventDateTime().compareTo(start) >= 0;
        });
        return DNDataService.FetchMostRecentEventForEmployee(employeeGuid);
    }

    static boolean hasSiteHubEvent(String type, String locationGuid) {
        for (Bundle b : new ArrayList<>(Session.bridge().siteHubEvents))
            if (type.equals(b.getString("EventType")) && b.getString("CompanyGuid_LocationGuid").endsWith("_" + locationGuid))
                return true;
        return false;
    }

    /**
     * The host's "Clock in" at Riverside with its analytics feature, then the pages as a user
     * answers them: all cost codes, General Labor, all equipment, the excavator, Next. Returns the
     * completion page once the clock event is stored.
     */
    static Activity clockIn(ContentActivity content) {
        String start = secondsAgo(1);
        Extras extras = new Extras();
        extras.putString("jobsiteGuid", RIVERSIDE);
        extras.putString("jobsiteName", "Riverside Medical Center");
        extras.putString("clockInAnalyticsFeature", "Time Clock");
        DNDataService.PerformClockIn(Session.hostScreen(TIME_CLOCK), extras.toJson());
        Launcher.idle();

        Activity page = nextPage(content);
        for (String row : new String[] { "All cost codes", "General Labor", "All equipment" })
            page = nextPage(tapRow(page, row));
        tapRow(page, "CAT 320 Excavator");
        tapText(page.getWindow().getDecorView(), "Next");
        Launcher.idle();
        Activity done = nextPage(page);
        waitForEventSince(MARIA, start);
        return done;
    }

    /** The next activity the app started from this one, opened as the system would. */
    static Activity nextPage(Activity from) {
        Intent next;
        do {
            next = shadowOf(from).getNextStartedActivity();
            assertNotNull("no page opened from " + Screen.describe(from), next);
        } while (next.getComponent() == null); // the runtime permission prompt
        return Launcher.follow(next);
    }

    static Activity tapRow(Activity page, String text) {
        ListView list = find(page.getWindow().getDecorView(), ListView.class, null);
        assertNotNull(Screen.describe(page), list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (Screen.visibleTexts(row).contains(text)) {
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                Launcher.idle();
                return page;
            }
        }
        throw new AssertionError("no row " + text + " in " + Screen.describe(page));
    }

    static void tapText(View root, String text) {
        View view = find(root, TextView.class, text);
        assertNotNull(text, view);
        view.performClick();
    }

    static <V extends View> V find(View view, Class<V> type, String text) {
        if (view.getVisibility() != View.VISIBLE)
            return null;
        if (type.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString())))
            return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                V found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null)
                    return found;
            }
        return null;
    }

    static Location fix(double latitude, double longitude, long ageMillis) {
        Location location = new Location("fused");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis() - ageMillis);
        return location;
    }

    /**
     * What the fused provider and the OS do with a batch of fixes: the broadcast to
     * CrumbLocationReceiver, then the start command it sends reaching the running CrumbService.
     */
    void deliverFixes(Location... fixes) {
        Intent broadcast = new Intent(Launcher.context(), CrumbLocationReceiver.class);
        broadcast.putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT", LocationResult.create(Arrays.asList(fixes)));
        new CrumbLocationReceiver().onReceive(Launcher.context(), broadcast);
        Intent start;
        do {
            start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertNotNull("CrumbLocationReceiver started no service", start);
        } while (start.getStringExtra("action") == null);
        _crumbService.onStartCommand(start, 0, 1);
    }
}
