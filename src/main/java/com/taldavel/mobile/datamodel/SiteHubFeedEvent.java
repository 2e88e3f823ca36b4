package com.taldavel.mobile.datamodel;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;

import com.taldavel.mobile.persistentstate.AppSettings;
import com.taldavel.mobile.synchronization.NetworkScheduler;
import com.taldavel.mobile.synchronization.operations.CreateSiteHubEventCrewClockOutOperation;
import com.taldavel.mobile.synchronization.operations.CreateSiteHubEventSingleClockOutOperation;
import com.taldavel.mobile.util.Base64;
import com.taldavel.mobile.util.Constants;
import com.taldavel.mobile.util.Guid;
import com.taldavel.mobile.util.ImageUtil;
import com.taldavel.mobile.util.LocationHelper;
import com.taldavel.mobile.util.LogFile;
import com.taldavel.mobile.util.SiteHubFeedHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * One SiteHub activity-feed event waiting in tb_SiteHubFeed to be uploaded. Rows are deleted once
 * SendSiteHubEventsOperation has handed them to the bridge, so every row is unsent.
 *
 * Custom fields per event type (as the feed reader expects them):
 * SingleClockEvent: employee, cost code (or the clock-out guid).
 * CrewClockEvent: supervisor, crew group, crew size, cost code (or the clock-out guid).
 * FieldNoteCreate: employee, note text, Base64 JPEG thumbnail.
 * ExpenseCreate: employee, amount, expense type.
 * JobClockCollect: employee, count.
 */
public class SiteHubFeedEvent {

    private String _guid;
    private String _companyGuid;
    private String _locationGuid;
    private Date _eventDate;
    private String _eventType;
    private Location _position;
    private String _custom1;
    private String _custom2;
    private String _custom3;
    private String _custom4;
    private int _version;

    public SiteHubFeedEvent() {
        super();
    }

    //region Public static methods

    /**
     * Company, location and event date are the NOT NULL columns of the table; a missing one is
     * logged and no event should be written.
     */
    public static boolean requiredFieldsOkay(String companyGuid, String locationGuid, Date eventDate) {
        if (companyGuid == null) {
            LogFile.e("SHFE:MissingCompanyGuid");
            return false;
        }

        if (locationGuid == null) {
            LogFile.e("SHFE:MissingLocationGuid");
            return false;
        }

        if (eventDate == null) {
            LogFile.e("SHFE:MissingEventDate");
            return false;
        }

        return true;
    }

    public static SiteHubFeedEvent insertNew(DataContext dc, String companyGuid, String locationGuid, Date eventDate, String eventType,
                                             Location position, String custom1, String custom2, String custom3, String custom4, int version) {

        SiteHubFeedEvent event = new SiteHubFeedEvent();
        event._guid = Guid.newGuid();
        event._companyGuid = companyGuid;
        event._locationGuid = locationGuid;
        event._eventDate = eventDate;
        event._eventType = eventType;
        event._position = position;
        event._custom1 = custom1;
        event._custom2 = custom2;
        event._custom3 = custom3;
        event._custom4 = custom4;
        event._version = version;

        event.save(dc);
        return event;
    }

    /**
     * Oldest event first.
     */
    public static List<String> fetchUnsentGuids(DataContext dc) {
        ArrayList<String> result = new ArrayList<>();
        String sql = "SELECT Guid FROM tb_SiteHubFeed ORDER BY EventDate";
        Cursor c = dc.select(sql);

        if (c != null) {
            while (!c.isAfterLast()) {
                result.add(FormatSql.stringFromSql(c, 0));
                c.moveToNext();
            }
            c.close();
        }
        return result;
    }

    public static SiteHubFeedEvent fetchWithGuid(DataContext dc, String guid) {
        SiteHubFeedEvent event = new SiteHubFeedEvent();
        event._guid = guid;
        return event.hydrate(dc) ? event : null;
    }

    public static void remove(DataContext dc, String guid) {
        dc.delete(
            "tb_SiteHubFeed",
            "Guid = ?",
            new String[]{guid});
    }

    public static void addSingleClockInEvent(Context context, String jobsiteGuid, Date eventDate, Location position, String employeeGuid, String costCodeGuid) {
        if (addEvent(context, jobsiteGuid, eventDate, "SingleClockEvent", position,
            employeeGuid, costCodeGuid, null, null, SiteHubFeedHelper.EventSingleClockEventVersion))
            LogFile.i("SHFE:AddSingleIn");
    }

    /**
     * The jobsite of a clock-out is looked up from the employee's state, so the event is written
     * later by CreateSiteHubEventSingleClockOutOperation on the network scheduler.
     */
    public static void addSingleClockOutEventAsync(Context context, Date eventDate, Location position, String employeeGuid) {
        NetworkScheduler.getInstance().addOperation(
            new CreateSiteHubEventSingleClockOutOperation(context, eventDate, position, employeeGuid));
    }

    public static void addCrewClockInEvent(Context context, String jobsiteGuid, Date eventDate, Location position, String supervisorGuid,
                                           String crewGuid, int crewSize, String costCodeGuid) {
        addCrewClockEvent(context, jobsiteGuid, eventDate, position, supervisorGuid, crewGuid, crewSize, costCodeGuid);
        LogFile.i("SHFE:AddCrewIn");
    }

    public static void addCrewClockOutEventSync(Context context, String jobsiteGuid, Date eventDate, Location position, String supervisorGuid,
                                                String crewGuid, int crewSize) {
        addCrewClockEvent(context, jobsiteGuid, eventDate, position, supervisorGuid, crewGuid, crewSize, Constants.GUID_CLOCK_OUT);
        LogFile.i("SHFE:AddCrewOut");
    }

    /**
     * Used when the crew's jobsite is not known: CreateSiteHubEventCrewClockOutOperation looks it
     * up from the members' states and writes the event only when they share one site.
     */
    public static void addCrewClockOutEventAsync(Context context, Date eventDate, Location position, String supervisorGuid,
                                                 String crewGuid, int crewSize, List<String> employeeGuids) {
        NetworkScheduler.getInstance().addOperation(
            new CreateSiteHubEventCrewClockOutOperation(context, eventDate, position, supervisorGuid, crewGuid, crewSize, employeeGuids));
    }

    public static void addJobClockCollect(Context context, String locationGuid, Date touchDate, Location position, String employeeGuid,
                                          int managedObjectStatus) {
        if (addEvent(context, locationGuid, touchDate, "JobClockCollect", position,
            employeeGuid, String.format(Locale.US, "%d", managedObjectStatus), null, null, SiteHubFeedHelper.EventJobClockCollect))
            LogFile.i("SHFE:AddCollect");
    }

    public static void addExpenseCreate(Context context, String locationGuid, Date eventDate, Location position, String employeeGuid,
                                        String amount, String expenseTypeGuid) {
        if (addEvent(context, locationGuid, eventDate, "ExpenseCreate", position,
            employeeGuid, amount, expenseTypeGuid, null, SiteHubFeedHelper.EventExpenseCreate))
            LogFile.i("SHFE:AddExpense");
    }

    /**
     * The photo, when there is one, goes with the event as a small JPEG thumbnail in Base64.
     */
    public static void addFieldNote(Context context, String locationGuid, Date eventDate, Location position, String employeeGuid,
                                    String note, byte[] photo) {
        String thumbnail = null;
        if (photo != null) {
            Bitmap bitmap = ImageUtil.decodeBitmap(photo);
            if (bitmap != null) {
                byte[] jpegBytes = ImageUtil.encodeBitmapForTransmission(ImageUtil.resizeBitmapForSiteHub(bitmap));
                if (jpegBytes != null) {
                    thumbnail = Base64.encodeBytes(jpegBytes);
                }
            }
        }

        if (addEvent(context, locationGuid, eventDate, "FieldNoteCreate", position,
            employeeGuid, note, thumbnail, null, SiteHubFeedHelper.EventFieldNoteCreate))
            LogFile.i("SHFE:AddFieldNote");
    }

    //endregion

    //region Methods

    /**
     * Stores one event for this company; false, and nothing stored, when the company, location or
     * date is missing.
     */
    private static boolean addEvent(Context context, String locationGuid, Date eventDate, String eventType, Location position,
                                    String custom1, String custom2, String custom3, String custom4, int version) {
        String companyGuid = AppSettings.getCloudServiceCompanyGuid(context);
        if (!requiredFieldsOkay(companyGuid, locationGuid, eventDate)) return false;

        DataContext dc = new DataContext(context);
        dc.open();
        insertNew(dc, companyGuid, locationGuid, eventDate, eventType, position, custom1, custom2, custom3, custom4, version);
        dc.close();
        return true;
    }

    private static void addCrewClockEvent(Context context, String jobsiteGuid, Date eventDate, Location position, String supervisorGuid,
                                          String crewGuid, int crewSize, String activityGuid) {
        addEvent(context, jobsiteGuid, eventDate, "CrewClockEvent", position,
            supervisorGuid, crewGuid, String.format(Locale.US, "%d", crewSize), activityGuid, SiteHubFeedHelper.EventCrewClockEventVersion);
    }

    public boolean hydrate(DataContext dc) {
        boolean result = false;

        String sql = "SELECT CompanyGuid,LocationGuid,EventDate,EventType,Position,Custom1,Custom2,Custom3,Custom4,Version FROM tb_SiteHubFeed WHERE Guid = ?";

        Cursor c = dc.select(sql, new String[]{_guid});
        if (c == null) return false;

        if (c.getCount() > 0) {
            result = true;

            this._companyGuid = FormatSql.stringFromSql(c, 0);
            this._locationGuid = FormatSql.stringFromSql(c, 1);
            this._eventDate = FormatSql.dateTimeFromSql(c, 2);
            this._eventType = FormatSql.stringFromSql(c, 3);
            this._position = LocationHelper.fromXml(FormatSql.stringFromSql(c, 4));
            this._custom1 = FormatSql.stringFromSql(c, 5);
            this._custom2 = FormatSql.stringFromSql(c, 6);
            this._custom3 = FormatSql.stringFromSql(c, 7);
            this._custom4 = FormatSql.stringFromSql(c, 8);
            // Version is nullable in this table; a null reads back as 0.
            this._version = c.isNull(9) ? 0 : c.getInt(9);
        }

        c.close();

        return result;
    }

    public void save(DataContext dc) {
        ContentValues values = new ContentValues();
        values.put("CompanyGuid", this._companyGuid);
        values.put("LocationGuid", this._locationGuid);
        values.put("EventDate", FormatSql.getDateTimeLong(this._eventDate));
        values.put("EventType", this._eventType);
        values.put("Position", LocationHelper.toXml(this._position, false));
        values.put("Custom1", this._custom1);
        values.put("Custom2", this._custom2);
        values.put("Custom3", this._custom3);
        values.put("Custom4", this._custom4);
        values.put("Version", this._version);

        // Update-then-insert keyed on Guid, which is added only for the insert.
        if (dc.update("tb_SiteHubFeed", values, "Guid = ?", new String[]{this._guid}) == 0) {
            values.put("Guid", this._guid);
            dc.insert("tb_SiteHubFeed", values);
        }
    }

    //endregion

    //region Getters

    public String getGuid() {
        return _guid;
    }

    public String getCompanyGuid() {
        return _companyGuid;
    }

    public String getLocationGuid() {
        return _locationGuid;
    }

    public Date getEventDate() {
        return _eventDate;
    }

    public String getEventType() {
        return _eventType;
    }

    public Location getPosition() {
        return _position;
    }

    public String getCustom1() {
        return _custom1;
    }

    public String getCustom2() {
        return _custom2;
    }

    public String getCustom3() {
        return _custom3;
    }

    public String getCustom4() {
        return _custom4;
    }

    public int getVersion() {
        return _version;
    }

    //endregion
}
