/*
 * Stores clock events in tb_KnownEvent and writes them out as XML for sync. Each event records an
 * employee and a cost code at a touch time, plus an optional jobsite, equipment, location, comment
 * and photo. The static finders run SQL to pick event GUIDs, then build each event by setting its
 * GUID and calling hydrate, which reads the row and the first attached photo. insertNew and save
 * write the row and the photo, and they can mark the referenced employee, jobsite, cost code and
 * equipment as not writable. toXmlForGuids groups events by creator and writes one session per
 * creator, while determineClockedInState summarises each employee's latest event in the last 12
 * hours.
 */
package com.taldavel.mobile.datamodel;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;

import com.taldavel.mobile.persistentstate.AppSettings;
import com.taldavel.mobile.util.Base64;
import com.taldavel.mobile.util.Constants;
import com.taldavel.mobile.util.Guid;
import com.taldavel.mobile.util.ImageUtil;
import com.taldavel.mobile.util.LocationHelper;
import com.taldavel.mobile.util.LogFile;
import com.taldavel.mobile.util.Misc;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Holds one event row. The E1, E2, E3 and E5 columns carry the time zone offset, the flags, the
 * network date and the serialized equipment GUIDs, as mapped in hydrate and save.
 */
public class KnownEvent extends BasicEntity {

    /**
     * Returns {employees clocked in, distinct jobsites, distinct cost codes, employees on meal
     * break}, based only on each employee's newest event. For example, if A's latest event is a
     * meal break, B's is cost code X at jobsite J, and C's is a clock-out, the result is {1, 1, 1,
     * 1}.
     */
    public static int[] determineClockedInState(DataContext db, Context androidContext) {

        // Get the latest record per person

        Hashtable<String, Pair> employeeEvents = new Hashtable<String, Pair>();

        // 12 * 60 * 60 * 1000 is 43,200,000 ms. The final L makes the product a long before the
        // subtraction.
        Date after = new Date(System.currentTimeMillis() - 12 * 60 * 60 * 1000L);

        // The join text from Misc.getEmployeeViewsetJoin is placed between FROM and WHERE, so it
        // has to be a join clause keyed on k.EmployeeGuid.
        String sql =
                "SELECT k.EmployeeGuid, k.JobsiteGuid, k.CostCodeGuid FROM tb_KnownEvent k" +
                        Misc.getEmployeeViewsetJoin(db, androidContext, "k.EmployeeGuid");
        sql += " WHERE k.TouchDate > " + FormatSql.dateTimeToSql(after);
        // Newest first, so the first row met for an employee is that employee's latest event.
        sql += " ORDER BY k.TouchDate DESC";

        Cursor cursor = db.select(sql);

        // The loop starts reading without calling moveToFirst, so it relies on db.select returning
        // the cursor already on its first row.
        while (!cursor.isAfterLast()) {

            String employeeGuid = FormatSql.stringFromSql(cursor, 0);
            // Later rows for the same employee are older and are ignored.
            if (!employeeEvents.containsKey(employeeGuid)) {
                String jobsiteGuid = FormatSql.stringFromSql(cursor, 1);
                String costCodeGuid = FormatSql.stringFromSql(cursor, 2);
                employeeEvents.put(employeeGuid, new Pair(jobsiteGuid, costCodeGuid));
            }

            cursor.moveToNext();
        }

        cursor.close();

        // Determine clocked into

        int numClockedInTotal = 0;

        int numOnMealBreak = 0;

        // First pass: meal breaks are counted on the GUID alone, while a clock-in also needs a
        // known cost code whose type is not "timestamp".
        for (Pair p : employeeEvents.values()) {

            String costCodeGuid = p.Value2;

            if (isCostCodeAMealBreak(costCodeGuid)) {
                numOnMealBreak++;
            } else if (isCostCodeAClockIn(costCodeGuid)) {
                // The cost code is looked up only for clock-in candidates, because a meal break or
                // clock-out never counts as clocked in.
                CostCode cc = CostCode.fetchWithGuid(db, costCodeGuid);

                // Unknown cost codes and timestamp cost codes don't count as clocked in

                if (cc != null && !Objects.equals(cc.getType(), "timestamp")) {
                    numClockedInTotal++;
                }
            }
        }

        List<String> jobsitesClockedInTo = new ArrayList<String>(4);
        List<String> costCodesClockedInTo = new ArrayList<String>(4);

        // Second pass: it applies the same clock-in test to collect distinct cost codes and
        // jobsites, so the sizes of both lists stay consistent with numClockedInTotal.
        for (Pair p : employeeEvents.values()) {

            String costCodeGuid = p.Value2;

            CostCode cc = CostCode.fetchWithGuid(db, costCodeGuid);

            if (isCostCodeAClockIn(costCodeGuid)
                    && (cc != null && !Objects.equals(cc.getType(), "timestamp"))) {

                if (!costCodesClockedInTo.contains(costCodeGuid)) {

                    costCodesClockedInTo.add(costCodeGuid);
                }

                String jobsiteGuid = p.Value1;
                // An event without a jobsite still counts its cost code but adds no jobsite.
                if (jobsiteGuid != null && !jobsitesClockedInTo.contains(jobsiteGuid)) {
                    jobsitesClockedInTo.add(jobsiteGuid);
                }
            }
        }

        // The order of the array is fixed, and callers index into it by position.
        return new int[]{numClockedInTotal, jobsitesClockedInTo.size(), costCodesClockedInTo.size(), numOnMealBreak};
    }

    /**
     * Maps each CreatedByGuid to the event GUIDs it created, keeping the input order within each
     * group. Hashtable gives no order among the creators themselves.
     */
    private static Dictionary<String, ArrayList<String>> fetchCreatorsOfKnownEventGuids(DataContext db, ArrayList<String> knownEventGuids) {

        Dictionary<String, ArrayList<String>> creatorsKnownEventGuids =
                new Hashtable<String, ArrayList<String>>();

        // Each beginTransaction here is paired with the endTransaction below, after the loop.
        db.beginTransaction(); // Batch the fetches in a single transaction

        for (String g : knownEventGuids) {
            KnownEvent k = (KnownEvent) db.fetchEntityWithGuid("KnownEvent", g);

            String creatorGuid = k.getCreatedByGuid();

            // Events without a creator are grouped under the empty GUID

            if (creatorGuid == null) {
                creatorGuid = Constants.GUID_EMPTY;
            }

            ArrayList<String> existingGuids = creatorsKnownEventGuids.get(creatorGuid);

            if (existingGuids == null) {
                existingGuids = new ArrayList<String>();
                creatorsKnownEventGuids.put(creatorGuid, existingGuids);
            }

            existingGuids.add(g);
        }

        db.endTransaction();

        return creatorsKnownEventGuids;
    }

    /**
     * Returns null when no row has this GUID, so callers must check before use.
     */
    public static KnownEvent fetchWithGuid(DataContext db, String guid) {

        KnownEvent k = new KnownEvent();
        k.setGuid(guid);

        if (k.hydrate(db)) {
            return k;
        } else {
            return null;
        }
    }

    /**
     * Counts events that have status bit 4 set, the not-synced bit tested by
     * ManagedObject.isNotSynced, limited by the same employee join as above.
     */
    public static int getCurtainedUnsentCount(DataContext db, Context androidContext) {

        String baseSql =
                "SELECT COUNT(*) FROM tb_KnownEvent k" +
                        Misc.getEmployeeViewsetJoin(db, androidContext, "k.EmployeeGuid");

        String whereSql = " WHERE (k.Status & 4) = 4";

        Cursor cursor = db.select(baseSql + whereSql);

        int count = FormatSql.intFromSql(cursor, 0);

        cursor.close();

        return count;
    }

    /**
     * Returns the newest event for the employee within the last `hours` hours whose cost code is
     * not clock-out. A value of 0 means 14 hours, which is 50,400,000 ms.
     */
    public static KnownEvent getMostRecentClockInEventInTimeSpan(DataContext db, String employeeGuid, int hours) {

        if (hours == 0)
            hours = 14;

        Date after = new Date(System.currentTimeMillis() - hours * 60 * 60 * 1000L);

        Cursor c = db.select(
                "SELECT Guid FROM tb_KnownEvent WHERE " +
                        " EmployeeGuid = " + FormatSql.stringToSql(employeeGuid) +
                        " AND CostCodeGuid != " + FormatSql.stringToSql(Constants.GUID_CLOCK_OUT) +
                        " AND TouchDate > " + FormatSql.dateTimeToSql(after) +
                        " ORDER BY TouchDate DESC");

        // Only the first, newest row is used. The cursor is closed before hydrate opens its own
        // query.
        if (c.moveToFirst()) {
            String guid = FormatSql.stringFromSql(c, 0);
            c.close();

            KnownEvent k = new KnownEvent();
            k.setGuid(guid);

            if (k.hydrate(db)) {
                return k;
            }
            return null;
        }

        c.close();
        return null;
    }

    /**
     * Returns the employee's newest event, with no time limit. A non-null inOutGuidToSkip excludes
     * events with that cost code, and null applies no filter.
     */
    public static KnownEvent getMostRecentEvent(DataContext db, String employeeGuid, String inOutGuidToSkip) {

        String sql = "SELECT Guid FROM tb_KnownEvent WHERE EmployeeGuid=" + FormatSql.stringToSql(employeeGuid);

        if (inOutGuidToSkip != null) {
            sql += " AND CostCodeGuid != " + FormatSql.stringToSql(inOutGuidToSkip);
        }

        sql += " ORDER BY TouchDate DESC";

        Cursor c = db.select(sql);

        if (c.moveToFirst()) {

            KnownEvent k = new KnownEvent();

            k.setGuid(FormatSql.stringFromSql(c, 0));
            c.close();

            if (k.hydrate(db)) {
                return k;
            }
            return null;
        }

        c.close();
        return null;
    }

    /**
     * Returns the employee's events from local midnight today up to, but not including, local
     * midnight tomorrow. There is no ORDER BY, so the order is whatever the query yields, and rows
     * that fail to hydrate are skipped.
     */
    public static List<KnownEvent> getTodaysEvents(DataContext db, String employeeGuid) {

        List<KnownEvent> events = new ArrayList<KnownEvent>();

        GregorianCalendar dayStart = new GregorianCalendar();
        dayStart.set(Calendar.HOUR_OF_DAY, 0);
        dayStart.set(Calendar.MINUTE, 0);
        dayStart.set(Calendar.SECOND, 0);
        dayStart.set(Calendar.MILLISECOND, 0);

        GregorianCalendar dayEnd = new GregorianCalendar();
        dayEnd.set(Calendar.HOUR_OF_DAY, 0);
        dayEnd.set(Calendar.MINUTE, 0);
        dayEnd.set(Calendar.SECOND, 0);
        dayEnd.set(Calendar.MILLISECOND, 0);
        // Adding one DATE rolls over month and year ends, for example from Jan 31 to Feb 1.
        dayEnd.add(Calendar.DATE, 1);

        String sql =
                "SELECT Guid FROM tb_KnownEvent WHERE " +
                        " EmployeeGuid = " + FormatSql.stringToSql(employeeGuid) +
                        " AND TouchDate >= " + FormatSql.dateTimeToSql(dayStart.getTime()) +
                        " AND TouchDate < " + FormatSql.dateTimeToSql(dayEnd.getTime());

        LogFile.i(String.format("KNEV:GetTodaysEvents:%s,%s,%s",
                employeeGuid,
                Misc.formatDateForXml(dayStart.getTime()),
                Misc.formatDateForXml(dayEnd.getTime())));

        Cursor c = db.select(sql);

        List<String> guids = new ArrayList<String>();

        // Like determineClockedInState, this loop assumes db.select leaves the cursor on its first
        // row.
        while (!c.isAfterLast()) {

            String guid = FormatSql.stringFromSql(c, 0);

            KnownEvent k = new KnownEvent();
            k.setGuid(guid);

            if (k.hydrate(db)) {
                events.add(k);
            }

            c.moveToNext();
        }

        c.close();

        return events;
    }

    /**
     * Creates and stores one new event under a fresh GUID, with created and modified dates set to
     * now and a status of created on device and not synced.
     */
    public static KnownEvent insertNew(DataContext db, String createdByGuid, String employeeGuid, String jobsiteGuid, String costCodeGuid,
                                       ArrayList<String> equipmentGuids, Date touchDate, int timeZoneOffset, Location location,
                                       String signHash, String comments, byte[] photo, int flags) {

        KnownEvent k = new KnownEvent();

        k.setGuid(Guid.newGuid());

        k.resetStatusNewlyCreated();

        k.setCreatedByGuid(createdByGuid);
        k.setEmployeeGuid(employeeGuid);
        k.setJobsiteGuid(jobsiteGuid);
        k.setCostCodeGuid(costCodeGuid);
        k.setEquipmentGuids(equipmentGuids);
        k.setTouchDate(touchDate);
        k.setLocation(location);
        k.setComments(comments);

        k.setCreatedDate(new Date());
        k.setModifiedDate(new Date());
        k.setTimeZoneOffset(timeZoneOffset);
        k.setFlags(flags);

        if (photo != null) {
            // The photo bytes are wrapped in a new Media with its own GUID, media type 2, and this
            // event's GUID as owner. hydrate, save and remove use that same type and owner.
            k.setPhoto(new Media(Guid.newGuid(), 2, photo, k.getGuid(), new Date()));
        } else {
            k.setPhoto(null);
        }

        // doUpdate is false because a fresh GUID has no row to update, so save goes straight to
        // insert. andMarkReferences is true, so the referenced entities are marked not writable.
        k.save(db, true, false);

        return k;
    }

    /**
     * Any cost code other than clock-out or meal break counts as a clock-in here. The cost-code
     * type check is done separately by callers.
     */
    private static Boolean isCostCodeAClockIn(String costCodeGuid) {

        return !costCodeGuid.equals(Constants.GUID_CLOCK_OUT)
                && !costCodeGuid.equals(Constants.GUID_COST_CODE_MEAL_BREAK);
    }

    private static Boolean isCostCodeAMealBreak(String costCodeGuid) {

        return costCodeGuid.equals(Constants.GUID_COST_CODE_MEAL_BREAK);
    }

    /**
     * The count is logged only for a non-empty list, and each GUID is then removed through
     * remove(db, String).
     */
    public static void remove(DataContext db, ArrayList<String> knownEventGuids) {

        if (knownEventGuids.size() > 0)
        {
            LogFile.i("KNEV:removing:" + knownEventGuids.size());
        }

        for (int i = 0; i < knownEventGuids.size(); i++) {

            KnownEvent.remove(db, knownEventGuids.get(i));
        }
    }

    /**
     * Appends one session element per creator to sb, and adds any employee, jobsite, cost code and
     * equipment GUIDs it finds to the caller's lists, skipping duplicates. Lists passed in already
     * filled are extended rather than reset.
     */
    public static void toXmlForGuids(DataContext db, ArrayList<String> knownEventGuids, StringBuffer sb,
                                     ArrayList<String> employeeGuids, ArrayList<String> jobsiteGuids,
                                     ArrayList<String> costCodeGuids, ArrayList<String> equipmentGuids,
                                     String deviceName, android.content.Context androidContext) {

        // Create an map of GUIDs by createdByGuid

        Dictionary<String, ArrayList<String>> creatorsOfKnownEventGuids =
                fetchCreatorsOfKnownEventGuids(db, knownEventGuids);

        // Use common time stamp

        String commonTimeStamp = Misc.formatDateForXml(java.util.Calendar.getInstance().getTime());

        // For each user...

        Enumeration<String> creatorGuids = creatorsOfKnownEventGuids.keys();

        while (creatorGuids.hasMoreElements()) {

            String creatorGuid = creatorGuids.nextElement();

            ArrayList<String> knownEventGuidsForCreator = creatorsOfKnownEventGuids.get(creatorGuid);

            // Create sync transmission envelope for each user

            sb.append(String.format(Locale.US, "<session guid=\"%s\"", Guid.newGuid()));
            sb.append(String.format(Locale.US, " date=\"%s\"", commonTimeStamp));

            // Events grouped under GUID_EMPTY had no creator, so their session has no
            // createdByGuid attribute.
            if (!creatorGuid.equalsIgnoreCase(Constants.GUID_EMPTY)) {
                sb.append(" createdByGuid=\"").append(creatorGuid).append("\"");
            }

            sb.append(">");

            // Required collector information

            sb.append(String.format(Locale.US, "<collector type=\"%s\" date=\"%s\">", "Android", commonTimeStamp));
            sb.append(String.format(Locale.US, "<name>%s</name>", Misc.encodeForXml(deviceName)));
            sb.append(String.format(Locale.US, "<version>%s</version>", Misc.appVersion(androidContext)));
            sb.append("</collector>");

            // Clock information, with the install id as serial number

            sb.append(String.format(Locale.US, "<clock type=\"%s\" date=\"%s\">", "PocketClock", commonTimeStamp));
            // The device's install id serves as the clock serial number.
            sb.append(String.format(Locale.US, "<serialNumber>%s</serialNumber>", AppSettings.getInstallId(androidContext)));
            sb.append("</clock>");

            // Create <rawEvent> XML for each know event

            sb.append("<rawEvents type=\"PocketClock for Android\">");

            for (String knownEventGuid : knownEventGuidsForCreator) {

                // Each event is read again in full here, because fetchCreatorsOfKnownEventGuids
                // kept only the GUIDs.
                KnownEvent k = KnownEvent.fetchWithGuid(db, knownEventGuid);

                k.toXml(sb, db);

                // Add to employee list only if it's not already in list

                if (!employeeGuids.contains(k.getEmployeeGuid()))
                    employeeGuids.add(k.getEmployeeGuid());

                // Add to jobsite list only if it's not already in list and not null

                if (k.getJobsiteGuid() != null && !jobsiteGuids.contains(k.getJobsiteGuid()))
                    jobsiteGuids.add(k.getJobsiteGuid());

                if (!costCodeGuids.contains(k.getCostCodeGuid()))
                    costCodeGuids.add(k.getCostCodeGuid());

                if (k.getEquipmentGuids() != null) {

                    for (String g : k.getEquipmentGuids()) {

                        if (!equipmentGuids.contains(g))
                            equipmentGuids.add(g);
                    }
                }
            }

            sb.append("</rawEvents>");

            sb.append("</session>"); // Complete the envelope for this user
        }
    }

    /**
     * Bit 1 of _flags selects clockMode "for" in toXml; otherwise clockMode is "self".
     */
    private int _flags;
    private String _employeeGuid;
    private String _jobsiteGuid;
    private String _costCodeGuid;
    private ArrayList<String> _equipmentGuids;
    private Date _touchDate;
    private Location _location;
    /**
     * A null value means no offset is stored, and toXml then leaves out the timeZoneOffset
     * attribute.
     */
    private Integer _timeZoneOffset;
    /**
     * Only hydrate sets this, from column E3.
     */
    private Date _networkDate;

    /**
     * An event holds at most one photo. hydrate keeps the first media of type 2 for this GUID.
     */
    private Media _photo;

    /**
     * Calling clear makes every field start out null or 0.
     */
    public KnownEvent() {
        clear();
    }

    @Override
    public void clear() {

        _guid = null;
        _status = 0;
        _employeeGuid = null;
        _jobsiteGuid = null;
        _costCodeGuid = null;
        _touchDate = null;
        _location = null;
        _createdDate = null;
        _modifiedDate = null;
        _createdByGuid = null;
        _equipmentGuids = null;
        _photo = null;
        _comments = null;
        _timeZoneOffset = null;
        _networkDate = null;
        _flags = 0;
    }

    @Override
    public void dehydrate() {
        _photo = null;
    }

    @Override
    public boolean hydrate(DataContext db) {

        boolean found = false;

        String sql = "SELECT Status, Guid, TouchDate, EmployeeGuid, JobsiteGuid, CostCodeGuid, E5," +
                "Location, Comments, CreatedDate, ModifiedDate, CreatedByGuid, E1, E3, E2 " +
                "FROM tb_KnownEvent WHERE Guid = ?";

        Cursor c = db.select(sql, new String[]{_guid});
        if (c == null) return false;

        if (c.getCount() > 0) {

            _status = FormatSql.intFromSql(c, 0);
            _guid = FormatSql.stringFromSql(c, 1);
            _touchDate = FormatSql.dateTimeFromSql(c, 2);
            _employeeGuid = FormatSql.stringFromSql(c, 3);
            _jobsiteGuid = FormatSql.stringFromSql(c, 4);
            _costCodeGuid = FormatSql.stringFromSql(c, 5);
            _equipmentGuids = Misc.deserializeGuids(FormatSql.stringFromSql(c, 6));
            _location = LocationHelper.fromXml(FormatSql.stringFromSql(c, 7));
            _comments = FormatSql.stringFromSql(c, 8);
            _createdDate = FormatSql.dateTimeFromSql(c, 9);
            _modifiedDate = FormatSql.dateTimeFromSql(c, 10);
            _createdByGuid = FormatSql.stringFromSql(c, 11);
            _networkDate = FormatSql.dateTimeFromSql(c, 13);

            // A null E1 leaves _timeZoneOffset unchanged, which is null after clear.
            if (!c.isNull(12)) {
                _timeZoneOffset = FormatSql.intFromSql(c, 12);
            }

            // A null E2 is read as 0, which gives clockMode "self".
            if (!c.isNull(14)) {
                _flags = FormatSql.intFromSql(c, 14);
            } else {
                _flags = 0;
            }

            // Get photo, if it exists.

            ArrayList<Media> medias = Media.get(db, _guid, 2);

            if (medias != null && medias.size() > 0) {
                _photo = medias.get(0);
            } else {
                _photo = null;
            }

            found = true;
        }

        c.close();

        return found;
    }

    @Override
    public void save(DataContext db) {
        save(db, true, true);
    }

    /**
     * Appends one rawEvent element. The touch date uses formatDateForXml, and the created and
     * network dates use the UTC formatter.
     */
    public void toXml(StringBuffer sb, DataContext db) {

        sb.append("<rawEvent guid=\"").append(getGuid()).append("\"");

        sb.append(" date=\"").append(Misc.formatDateForXml(getTouchDate())).append("\"");
        if (getCreatedDate() != null) {
            sb.append(" createdDate=\"").append(Misc.formatUtcDateForXml(getCreatedDate())).append("\"");
        }
        if (this.getNetworkDate() != null) {
            String networkDateStr = Misc.formatUtcDateForXml(this.getNetworkDate());
            // The network date is written only when the formatted string is exactly 19 characters
            // long. A null or any other length drops the attribute.
            if (networkDateStr != null && networkDateStr.length() == 19) {
                sb.append(" networkDate=\"").append(networkDateStr).append("\"");
            }
        }
        if (this.getTimeZoneOffset() != null) {
            sb.append(" timeZoneOffset=\"").append(this.getTimeZoneOffset()).append("\"");
        }

        if ((this.getFlags() & 1) == 1) {
            sb.append(" clockMode=\"for\"");
        } else {
            sb.append(" clockMode=\"self\"");
        }

        sb.append(">");

        // GUIDs are appended without XML encoding. Only the device name and the comments go
        // through Misc.encodeForXml.
        sb.append("<entityID>").append(getEmployeeGuid()).append("</entityID>");

        if (getJobsiteGuid() != null) {
            sb.append("<locationID>").append(getJobsiteGuid()).append("</locationID>");
        }

        sb.append("<activityID>").append(getCostCodeGuid()).append("</activityID>");

        if (_equipmentGuids != null && _equipmentGuids.size() > 0) {

            sb.append("<equipment>");

            for (final String g : _equipmentGuids) {
                sb.append("<equipGuid>").append(g).append("</equipGuid>");
            }

            sb.append("</equipment>");
        }

        if (this.getLocation() != null) {
            sb.append(LocationHelper.toXml(this.getLocation(), true));
        }

        if (getComments() != null && getComments().length() > 0) {
            sb.append("<comment>").append(Misc.encodeForXml(getComments())).append("</comment>");
        }

        if (_photo != null) {
            sb.append("<blobs>");

            // Re-encode the photo for transmission
            byte[] blobBytes = ImageUtil.encodeBitmapForTransmission(ImageUtil.decodeBitmap(_photo.getData()));

            sb.append("<blob mimeType=\"image/jpg\">");
            sb.append(Base64.encodeBytes(blobBytes));
            sb.append("</blob>");

            sb.append("</blobs>");
        }

        sb.append("</rawEvent>");
    }

    /**
     * Writes every column for _guid. When doUpdate is true it runs an UPDATE first. It INSERTs
     * when doUpdate is false or no row was changed, then writes the photo and, if asked, marks the
     * references.
     */
    private void save(DataContext db, boolean andMarkReferences, boolean doUpdate) {

        ContentValues values = new ContentValues();

        values.put("Status", _status);
        values.put("EmployeeGuid", _employeeGuid);
        values.put("JobsiteGuid", _jobsiteGuid);
        values.put("CostCodeGuid", _costCodeGuid);
        values.put("E5", Misc.serializeGuids(_equipmentGuids));
        values.put("TouchDate", FormatSql.getDateTimeLong(_touchDate));
        values.put("Location", LocationHelper.toXml(_location, false));
        values.put("Comments", _comments);
        values.put("CreatedDate", FormatSql.getDateTimeLong(_createdDate));
        values.put("ModifiedDate", FormatSql.getDateTimeLong(_modifiedDate));
        values.put("CreatedByGuid", _createdByGuid);
        values.put("E1", _timeZoneOffset);
        values.put("E3", FormatSql.getDateTimeLong(_networkDate));
        values.put("E2", _flags);

        boolean updated = false;

        if (doUpdate) {
            // update returns the number of rows changed. 0 means no row exists yet, so execution
            // falls through to insert.
            updated = db.update("tb_KnownEvent", values, "Guid = ?", new String[]{_guid}) != 0;
        }

        if (!updated) {

            // Guid is added only for the insert, because the update finds its row through the
            // where clause.
            values.put("Guid", _guid);

            db.insert("tb_KnownEvent", values);
        }

        // Save the related photo

        ArrayList<Media> medias = new ArrayList<Media>();

        if (_photo != null) {
            medias.add(_photo);
        }

        // Runs on every save, with an empty list when there is no photo, always for media type 2
        // owned by this GUID.
        Media.set(db, medias, _guid, 2);

        if (andMarkReferences) {

            // Mark each relation as not writable

            db.setEntityWithGuidNotWritable("Employee", _employeeGuid);
            db.setEntityWithGuidNotWritable("Jobsite", _jobsiteGuid);
            db.setEntityWithGuidNotWritable("CostCode", _costCodeGuid);

            if (_equipmentGuids != null) {
                for (String g : _equipmentGuids) {
                    db.setEntityWithGuidNotWritable("Equipment", g);
                }
            }
        }
    }

    private Integer getTimeZoneOffset() {
        return _timeZoneOffset;
    }

    private void setTimeZoneOffset(Integer i) {
        _timeZoneOffset = i;
    }

    /**
     * Deletes the event row, its type-2 media, and any DataTypeItem entries related to it under
     * the raw event data type.
     */
    public static void remove(DataContext db, String guid) {

        db.delete("tb_KnownEvent", "Guid = ?", new String[]{guid});

        Media.removeWithOwnerGuid(db, guid, 2);

        DataTypeItem.removeItemsWithRelatedGuid(db, Constants.GUID_DATA_TYPE_RAW_EVENT, guid);
    }

    /**
     * Creates one event per employee, all sharing the other arguments, and returns the new GUIDs
     * in the same order as employeeGuids. Every event holds the same equipmentGuids list object
     * and the same photo bytes, but each photo gets its own Media GUID.
     */
    public static ArrayList<String> insertNew(DataContext db, String createdByGuid, ArrayList<String> employeeGuids, String jobsiteGuid,
                                              String costCodeGuid, ArrayList<String> equipmentGuids, Date touchDate,
                                              int timeZoneOffset, Location location, String signHash, String comments,
                                              byte[] photo, int flags) {

        ArrayList<String> guids = new ArrayList<String>();

        for (int i = 0; i < employeeGuids.size(); i++) {

            KnownEvent k = new KnownEvent();

            String guid = Guid.newGuid();
            k.setGuid(guid);
            guids.add(guid);
            k.resetStatusNewlyCreated();

            k.setCreatedByGuid(createdByGuid);
            k.setEmployeeGuid(employeeGuids.get(i));
            k.setJobsiteGuid(jobsiteGuid);
            k.setCostCodeGuid(costCodeGuid);
            k.setEquipmentGuids(equipmentGuids);
            k.setTouchDate(touchDate);
            k.setLocation(location);
            k.setComments(comments);

            k.setCreatedDate(new Date());
            k.setModifiedDate(new Date());
            k.setTimeZoneOffset(timeZoneOffset);
            k.setFlags(flags);

            if (photo != null) {
                k.setPhoto(new Media(Guid.newGuid(), 2, photo, k.getGuid(), new Date()));
            } else {
                k.setPhoto(null);
            }

            // andMarkReferences is false here, so the shared jobsite, cost code and equipment are
            // marked once after the loop instead of once per event.
            k.save(db, false, false);

            db.setEntityWithGuidNotWritable("Employee", employeeGuids.get(i));
        }

        // This runs even when employeeGuids is empty and no event was created.
        db.setEntityWithGuidNotWritable("Jobsite", jobsiteGuid);
        db.setEntityWithGuidNotWritable("CostCode", costCodeGuid);

        if (equipmentGuids != null) {
            for (String g : equipmentGuids) {
                db.setEntityWithGuidNotWritable("Equipment", g);
            }
        }

        return guids;
    }

    private int getFlags() {
        return _flags;
    }

    private void setFlags(Integer f) {
        _flags = f;
    }

    public String getEmployeeGuid() {
        return _employeeGuid;
    }

    public void setEmployeeGuid(String employeeGuid) {
        _employeeGuid = employeeGuid;
    }

    public String getJobsiteGuid() {
        return _jobsiteGuid;
    }

    public void setJobsiteGuid(String jobsiteGuid) {
        _jobsiteGuid = jobsiteGuid;
    }

    public String getCostCodeGuid() {
        return _costCodeGuid;
    }

    public void setCostCodeGuid(String costCodeGuid) {
        _costCodeGuid = costCodeGuid;
    }

    public ArrayList<String> getEquipmentGuids() {
        return _equipmentGuids;
    }

    public void setEquipmentGuids(ArrayList<String> equipmentGuids) {
        _equipmentGuids = equipmentGuids;
    }

    public Date getTouchDate() {
        return _touchDate;
    }

    public void setTouchDate(Date touchDate) {
        _touchDate = touchDate;
    }

    public Location getLocation() {
        return _location;
    }

    public void setLocation(Location location) {
        _location = location;
    }

    public Media getPhoto() {
        return _photo;
    }

    public void setPhoto(Media photo) {
        _photo = photo;
    }

    private Date getNetworkDate() {
        return _networkDate;
    }

    @Override
    public String getDescription(com.taldavel.mobile.datamodel.EntityViewSettings viewSettings) {return null;}
    @Override
    public String[] formatForList(com.taldavel.mobile.datamodel.EntityViewSettings viewSettings) {return null;}

    /**
     * In determineClockedInState, Value1 holds the jobsite GUID and Value2 the cost code GUID of
     * an employee's latest event.
     */
    private static class Pair {

        Pair(String value1, String value2) {
            Value1 = value1;
            Value2 = value2;
        }

        String Value1;
        String Value2;
    }
}
