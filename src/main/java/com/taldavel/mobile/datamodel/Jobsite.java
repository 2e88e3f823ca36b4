/*
 * Loads, saves and serialises one jobsite record held in the tb_Jobsite table, together with its
 * job clock assignments and user-defined fields, which are stored through AssignedDevice and Udf
 * under the jobsite's guid. Static finders build an instance, set its guid and call hydrate to
 * fill it. save writes the row back with an update first and an insert only if no row matched. The
 * static title helpers turn a name and ID number into list text according to the view settings'
 * ShowOrder. toXmlAll collects the jobsites that need syncing into one sites element, using the
 * full or the minimal XML form.
 */
package com.taldavel.mobile.datamodel;

import android.content.ContentValues;
import android.database.Cursor;

import com.taldavel.mobile.util.Guid;
import com.taldavel.mobile.util.LocationHelper;
import com.taldavel.mobile.util.LogFile;
import com.taldavel.mobile.util.Misc;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class Jobsite extends BasicEntity{
    /**
     * Rows saved with a Version at least this value keep address and contact data in their own
     * columns; hydrate reads lower versions, and a missing row that leaves version at 0, through
     * the getOLD loaders instead.
     */
    private static final int VERSION_WITH_ADDRESS_AND_CONTACT = 1;

    private String _name;
    private String _idNumber;
    private String _contactName;
    /**
     * _latitude and _longitude are overwritten from the address location at each save, so values
     * set directly are lost unless the address agrees.
     */
    private Double _latitude;
    private Double _longitude;
    /**
     * Stored in the Flags column, with 0 meaning the jobsite does not follow daylight saving time.
     */
    private int _followsDst;
    private Address _address;
    private ContactInformation _contactInformation;
    private ArrayList<AssignedDevice> _jobClockAssignments;
    private ArrayList<Udf> _udfs;

    public Jobsite()
    {
        clear();
    }

    public static void applyDaylightSavingsFollowFlag(DataContext dc, int value)
    {
        // There is no WHERE clause, so every jobsite row gets the same Flags value.
        dc.execWrite("UPDATE tb_Jobsite SET Flags = " + value);
    }

    public static Jobsite fetchWithGuid(DataContext dc, String guid)
    {
        Jobsite jobsite = new Jobsite();
        Jobsite result = null;

        // hydrate looks the row up by guid, so the guid has to be set before it is called.
        jobsite.setGuid(guid);

        if (jobsite.hydrate(dc)) {
            result = jobsite;
        }

        return result;
    }

    public static Jobsite fetchWithName(DataContext dc, String name, String idNum)
    {
        Cursor jobsites = dc.select("SELECT Guid, Name, IdNumber FROM tb_Jobsite");
        Jobsite foundJob = null;
        String foundGuid = null;

        // Scans every jobsite and stops at the first row whose name and ID number both match, with
        // null-aware comparison so that a null argument matches a null column. The full record is
        // then loaded by guid in a second query.
        while (!jobsites.isAfterLast()) {
            String guid = FormatSql.stringFromSql(jobsites, 0);
            String rowName = FormatSql.stringFromSql(jobsites, 1);
            String rowId = FormatSql.stringFromSql(jobsites, 2);

            if (Misc.stringsAreSameWithNulls(name, rowName)
             && Misc.stringsAreSameWithNulls(idNum, rowId)) {
                foundGuid = guid;
                break;
            }
            jobsites.moveToNext();
        }
        jobsites.close();

        if (foundGuid != null) {
            foundJob = Jobsite.fetchWithGuid(dc, foundGuid);
        }

        return foundJob;
    }

    public static Jobsite findJobsiteWithJobClock(DataContext dc, String serialNumber, Date date)
    {
        Jobsite jobsite = null;
        // The last argument is the same type value 1 that removeAssignmentsFromOthers filters on;
        // the jobsite is loaded only when an active assignment for that serial number and date is
        // found.
        String guid = AssignedDevice.findActiveAssignedDeviceEntityGuid(
          dc, serialNumber, date, 1);

        if (guid != null) {
            jobsite = Jobsite.fetchWithGuid(dc, guid);
        }

        return jobsite;
    }

    public static Jobsite getFirst(DataContext dc)
    {
        Jobsite jobsite = null;
        Cursor select = dc.select(
          "SELECT Status, Guid, IdNumber, Name FROM tb_Jobsite LIMIT 1");

        // Only status, guid, ID number and name are filled in, so the other fields keep the values
        // clear() gave them, including an empty address and empty contact information. Call
        // hydrate to get the full record.
        if (select.getCount() > 0) {
            jobsite = new Jobsite();

            jobsite.resetStatusFromDb(FormatSql.intFromSql(select, 0));
            jobsite.setGuid(FormatSql.stringFromSql(select, 1));
            jobsite.setIdNumber(FormatSql.stringFromSql(select, 2));
            jobsite.setName(FormatSql.stringFromSql(select, 3));
        }
        select.close();

        return jobsite;
    }

    private static String getListSubtitle(EntityViewSettings viewSettings, String name, String id)
    {
        String subTitle = getSubtitleInternal(viewSettings, name, id);

        // The result is never empty. For example, ShowOrder 0 or 1, or ShowOrder 2 with a null ID,
        // all give "(no ID)".
        if (subTitle.length() == 0)
            subTitle = "(no ID)";

        return subTitle;
    }

    private static String getListTitle(EntityViewSettings viewSettings, String name, String id)
    {
        return getTitleInternal(viewSettings, name, id);
    }

    private static String getSubtitleInternal(EntityViewSettings viewSettings,
      String name, String id)
    {
        String title = "";

        // ShowOrder 2 puts the ID in the subtitle. ShowOrder 3 puts the name there, but only when
        // an ID exists to be the title. Any other value leaves the subtitle blank.
        switch(viewSettings.ShowOrder)
        {
        case 0: break;
        case 1: break;
        case 2:
            if (id != null)
                title = id;
            break;
        case 3:
            if (id != null && id.length() > 0)
                title = name;
            break;
        }

        return title;
    }

    private static String getTitleInternal(EntityViewSettings viewSettings,
      String name, String id)
    {
        String title = "";

        switch(viewSettings.ShowOrder)
        {
        // ShowOrder 1 and 3 title by ID, and the check below falls back to the name when the ID is
        // null or empty. With ShowOrder 3, name "North" and ID "J7", the title is "J7" and the
        // subtitle is "North".
        case 1: title = id; break;
        case 3: title = id; break;
        default: title = name; break;
        }

        if (title == null || title.length() == 0)
            title = name;

        return title;
    }

    private boolean hasActiveAssignments()
    {
        return AssignedDevice.hasActiveAssignedDevice(getJobClockAssignments());
    }

    public static Jobsite insertNew(DataContext dc, String name, String contactName,
      String idNumber, String comment, String creatorGuid, ContactInformation contactInfo,
      Address address, float radius, ArrayList<AssignedDevice> assignedList,
      ArrayList<Udf> udfs)
    {
        // The address argument must not be null, because its radius is set after it is attached.
        // The guid is new, so the update in save matches no row and save inserts one.
        Jobsite jobsite = new Jobsite();

        jobsite.resetStatusNewlyCreated();
        jobsite.setComments(comment);
        jobsite.setGuid(Guid.newGuid());
        jobsite.setIdNumber(idNumber);
        jobsite.setName(name);
        jobsite.setContactName(contactName);
        jobsite.setFollowsDst(0);  //False
        jobsite.setContactInformation(contactInfo);
        jobsite.setAddress(address);
        jobsite.setJobClockAssignments(assignedList);
        jobsite.setCreatedDate(new Date());
        jobsite.setModifiedDate(new Date());
        jobsite.setCreatedByGuid(creatorGuid);
        jobsite.getAddress().setRadius((double) radius);
        jobsite.setUdfs(udfs);

        jobsite.save(dc);
        return jobsite;
    }

    public static void insertNewAssignedDevice(DataContext dc, String guid, String serialNumber,
      Date date)
    {
        AssignedDevice.insertNew(dc, guid, serialNumber, date);

        // Locale.US keeps %d as plain ASCII digits, and stringToSql quotes the guid for the
        // literal.
        dc.execWrite(String.format(Locale.US,
          "UPDATE tb_Jobsite SET Status=%d WHERE guid=%s",
          6, FormatSql.stringToSql(guid)));
    }

    public static void remove(DataContext dc, ArrayList<String> guids)
    {
        // Each guid is handed to the single-guid remove, so its assignments and UDFs are handled
        // together with the row.
        for (int i = 0; i < guids.size(); i++) {
            remove(dc, guids.get(i));
        }
    }

    public static boolean toXmlAll(DataContext dc, StringBuffer buffer,
      ArrayList<String> minimalGuids) {
        // Jobsites flagged as needing sync are written in full. Any of them that also appear in
        // minimalGuids are removed from that caller-owned list, so no jobsite is written twice.
        ArrayList<String> fullGuids = dc.fetchSyncNeededGuids("Jobsite");
        boolean anythingWasSynced = false;

        // The sites wrapper is written whenever either list is non-empty, even if no jobsite is
        // then found. In that case the wrapper is empty and the method returns false.
        if (fullGuids.size() > 0 || minimalGuids.size() > 0)
            buffer.append("<sites schemaID=\"100\">");

        // Start with the jobsites that have been modified and need to be synced back.
        for (int i = 0; i < fullGuids.size(); i++) {
            String guid = fullGuids.get(i);
            Jobsite job = fetchWithGuid(dc, guid);

            if (job == null) {
                LogFile.e("JOBS:ToXmlAll:NotFound:" + guid);
            }
            else {
                job.toXml(buffer);
                minimalGuids.remove(guid);
                anythingWasSynced = true;
            }
        }

        // Also write the remaining requested jobsites as minimal data.
        for (int i = 0; i < minimalGuids.size(); i++) {
            String guid = minimalGuids.get(i);
            Jobsite job = fetchWithGuid(dc, guid);

            if (job == null) {
                LogFile.e("JOBS:ToXmlAll:NotFound:" + guid);
            }
            else {
                job.toMinimalXml(buffer);
                anythingWasSynced = true;
            }
        }
        if (fullGuids.size() > 0 || minimalGuids.size() > 0)
            buffer.append("</sites>");

        return anythingWasSynced;
    }

    @ Override
    public void clear()
    {
        // The address and contact information start as empty objects rather than null, while the
        // assignment and UDF lists stay null until they are set, loaded or added to.
        _status = 0;
        _comments = null;
        _guid = null;
        _idNumber = null;
        _name = null;
        _contactName = null;
        _followsDst = 0;  //False
        _address = new Address();
        _contactInformation = new ContactInformation();
        _latitude = null;
        _longitude = null;
        _createdDate = null;
        _modifiedDate = null;
        _createdByGuid = null;
        _jobClockAssignments = null;
        _udfs = null;
    }

    @ Override
    public void dehydrate()
    {
        //only keep the name for the list
        _comments = null;
        // Name and ID number are kept because formatForList and getDescription need only those.
        // Hydrate again before saving: otherwise save writes null Comments and ContactName and
        // leaves the address and contact columns out of the update.
        _contactName = null;
        _address = null;
        _contactInformation = null;
    }

    @ Override
    public String[] formatForList(EntityViewSettings viewSettings)
    {
        return Jobsite.formatForList(viewSettings, _name, _idNumber);
    }

    @ Override
    public String getDescription(EntityViewSettings viewSettings)
    {
        return Jobsite.getDescription(viewSettings, _name, _idNumber);
    }

    public Integer getFollowsDst()
    {
        return _followsDst;
    }

    public int getListImageIndex()
    {
        // -1 means no icon; 0 is used only when at least one assignment is active.
        int imageIdx = -1;   //Nothing

        if(hasActiveAssignments())
            imageIdx = 0;    //Jobsite icon

        return imageIdx;
    }

    @ Override
    public boolean hydrate(DataContext dc)
    {
        int cursorCount = 0;
        int version = 0;

        // The guid is passed as a bound parameter rather than built into the SQL text.
        Cursor select = dc.select("SELECT "
          + "Status,Comments,IdNumber,Name,ContactName,Flags,Latitude,Longitude,"
          + "CreatedDate,ModifiedDate,"
          + "CreatedByGuid,Version,AddressGuid,Address1,Address2,City,State,Zip,Country,"
          + "Radius,Location,Email,HomePhone,MobilePhone"
          + " FROM "
          + "tb_Jobsite WHERE Guid= ? ",
          new String[] { _guid});

        if (select != null) {
            cursorCount = select.getCount();
            if (cursorCount > 0) {
                _status = FormatSql.intFromSql(select, 0);
                _comments = FormatSql.stringFromSql(select, 1);
                _idNumber = FormatSql.stringFromSql(select, 2);
                _name = FormatSql.stringFromSql(select, 3);
                _contactName = FormatSql.stringFromSql(select, 4);
                _followsDst = (FormatSql.intFromSql(select, 5));
                _latitude = FormatSql.doubleFromSql(select, 6);
                _longitude = FormatSql.doubleFromSql(select, 7);
                _createdDate = FormatSql.dateTimeFromSql(select, 8);
                _modifiedDate = FormatSql.dateTimeFromSql(select, 9);
                _createdByGuid = FormatSql.stringFromSql(select, 10);
                // Read before the address columns are used, because version decides below whether
                // those columns are replaced by the getOLD loaders.
                version = FormatSql.intFromSql(select, 11);
                _address = new Address();
                _address.setGuid(FormatSql.stringFromSql(select, 12));
                _address.setAddress1(FormatSql.stringFromSql(select, 13));
                _address.setAddress2(FormatSql.stringFromSql(select, 14));
                _address.setCity(FormatSql.stringFromSql(select, 15));
                _address.setState(FormatSql.stringFromSql(select, 16));
                _address.setZip(FormatSql.stringFromSql(select, 17));
                _address.setCountry(FormatSql.stringFromSql(select, 18));
                _address.setRadius(FormatSql.doubleFromSql(select, 19));
                _address.setLocation(LocationHelper.fromXml(FormatSql.stringFromSql(select, 20)));
                _contactInformation = new ContactInformation();
                // These "email", "phone" and "mobile" keys match the ones save reads back into the
                // Email, HomePhone and MobilePhone columns.
                _contactInformation.setContact("email", new Contact(FormatSql.stringFromSql(select, 21)));
                _contactInformation.setContact("phone", new Contact(FormatSql.stringFromSql(select, 22)));
                _contactInformation.setContact("mobile", new Contact(FormatSql.stringFromSql(select, 23)));
            }
            select.close();
        }

        if (version < VERSION_WITH_ADDRESS_AND_CONTACT) {
            _address = Address.getOLD(dc, _guid);
            _contactInformation = ContactInformation.getOLD(dc, _guid);
        }

        // Assignments and UDFs are loaded even when no row was found; only the return value
        // reports whether the row exists.
        _jobClockAssignments = AssignedDevice.get(dc, _guid);
        _udfs = Udf.get(dc, _guid);

        return cursorCount > 0;
    }

    /**
      * When a JobClock is assigned to several jobsites, the assignment with
      * the latest issued date wins and the others lose the assignment.
    */
    public void removeAssignmentsFromOthers(DataContext dc)
    {
        boolean overrode = false;
        // Get a list of all other assignments, likely for the same clocks.
        Cursor assign = dc.select("SELECT Guid, EntityGuid, SerialNumber, IssuedDate"
          + " FROM tb_AssignedDevice"
          + " WHERE Type = 1");
        ArrayList<String> deleteOthers = new ArrayList<String>();

        // Compares each assignment held by another jobsite with this jobsite's in-memory
        // assignments for the same serial number. If ours is issued at 10:00 and theirs at 09:00,
        // their row is deleted. If ours is at 08:00, our assignment is deleted instead. Equal
        // times go to this jobsite.
        while (!assign.isAfterLast()) {
            String jobsiteGuid = FormatSql.stringFromSql(assign, 1);

            if (!jobsiteGuid.equals(_guid)) {
                String clockGuid = FormatSql.stringFromSql(assign, 2);
                Date clockDate = FormatSql.dateTimeFromSql(assign, 3);

                if (_jobClockAssignments != null) {
                    for (AssignedDevice jcAssign: _jobClockAssignments) {
                        if (clockGuid.equals(jcAssign.getSerialNumber())) {
                            if (jcAssign.getIssuedDate().getTime() >= clockDate.getTime()) {
                                // The job being added has a later assignment date
                                // So get rid of this one.
                                deleteOthers.add(FormatSql.stringFromSql(assign, 0));
                            }
                            else {
                                // The job being added has an earlier assignment date
                                // So get rid of this jobsite's assignment.
                                deleteOthers.add(jcAssign.getGuid());
                                overrode = true;
                            }
                        }
                    }
                }
            }
            assign.moveToNext();
        }
        assign.close();
        // The deletes run only after the cursor is closed, so no rows are removed from the table
        // while it is still being scanned.
        for (String deleteGuid : deleteOthers) {
            dc.delete("tb_AssignedDevice", "Guid = ?",
              new String[] {deleteGuid});
        }

        if (overrode == true) {
            // Update our jobsite list with the latest if we had one get replaced.
            _jobClockAssignments = AssignedDevice.get(dc, _guid);
        }
    }

    public void removeOldAssignments()
    {
        // Remove assignments that we are not interested in from the list of assignments.
        _jobClockAssignments = AssignedDevice.eraseOld(_jobClockAssignments);
    }

    @ Override
    public void save(DataContext dc)
    {
        // Runs first so that the Latitude and Longitude columns match the address location being
        // written.
        updateLatLongFromAddress();

        ContentValues cvb = new ContentValues();

        cvb.put("Status", _status);
        cvb.put("Comments", _comments);
        cvb.put("IdNumber", _idNumber);
        cvb.put("Name", _name);
        cvb.put("ContactName", _contactName);
        cvb.put("Flags", _followsDst);
        cvb.put("Latitude", _latitude);
        cvb.put("Longitude", _longitude);
        cvb.put("CreatedDate", FormatSql.getDateTimeLong(_createdDate));
        cvb.put("ModifiedDate", FormatSql.getDateTimeLong(_modifiedDate));
        cvb.put("CreatedByGuid", _createdByGuid);
        // Always writes the current version, so a later hydrate reads address and contact data
        // from these columns instead of getOLD.
        cvb.put("Version", VERSION_WITH_ADDRESS_AND_CONTACT);

        // Address fields
        if (_address == null) {
            LogFile.e("Saving jobsite with null address");
        }
        else {
            cvb.put("AddressGuid", _address.getGuid());
            cvb.put("Address1", _address.getAddress1());
            cvb.put("Address2", _address.getAddress2());
            cvb.put("City", _address.getCity());
            cvb.put("State", _address.getState());
            cvb.put("Zip", _address.getZip());
            cvb.put("Country", _address.getCountry());
            cvb.put("Radius", _address.getRadius());
            cvb.put("Location", LocationHelper.toXml(_address.getLocation(), false));
        }

        // Contact fields.
        if (_contactInformation == null) {
            LogFile.e("Saving jobsite with null contact information");
        }
        else {
            cvb.put("Email", _contactInformation.getContactInfo("email"));
            cvb.put("HomePhone", _contactInformation.getContactInfo("phone"));
            cvb.put("MobilePhone", _contactInformation.getContactInfo("mobile"));
        }

        // Update first and insert only when no row matched. Guid is added to the values only for
        // the insert, because the update already selects by it.
        int rows = dc.update("tb_Jobsite", cvb, "Guid = ?", new String[] {_guid});

        if (rows == 0) {
            cvb.put("Guid", _guid);
            dc.insert("tb_Jobsite", cvb);
        }

        // Save related data
        AssignedDevice.set(dc, _jobClockAssignments, _guid);
        Udf.set(dc, _udfs, _guid);
    }

    public void setFollowsDst(Integer value)
    {
        // The Integer is unboxed into the int field, so a null value throws.
        _followsDst = value;
    }

    public void toMinimalXml(StringBuffer buffer)
    {
        // The guid is written into the attribute without XML encoding, while name and number are
        // encoded. The name element is always written and the number element only when an ID
        // exists.
        buffer.append("<site guid=\"" + getGuid() + "\">");
        buffer.append("<name>" + Misc.encodeForXml(getName()) + "</name>");
        if (getIdNumber() != null)
            buffer.append("<number>" + Misc.encodeForXml(getIdNumber()) + "</number>");
        buffer.append("</site>");
    }

    public void toXml(StringBuffer buffer)
    {
        // Optional attributes are added only when non-null. Children follow in a fixed order:
        // number, name, contact name, comment, address, contact information, then assignments.
        buffer.append("<site guid=\"" + getGuid() + "\"");

        if (getCreatedDate() != null)
            buffer.append(" createdDate=\"" + Misc.formatUtcDateForXml(getCreatedDate()) + "\"");
        if (getModifiedDate() != null)
            buffer.append(" modifiedDate=\"" + Misc.formatUtcDateForXml(getModifiedDate()) + "\"");
        if (getCreatedByGuid() != null)
            buffer.append(" createdByGuid=\"" + getCreatedByGuid() + "\"");

        buffer.append(">");

        if (getIdNumber() != null)
            buffer.append("<number>" + Misc.encodeForXml(getIdNumber()) + "</number>");

        buffer.append("<name>" + Misc.encodeForXml(getName()) + "</name>");

        if (getContactName() != null)
            buffer.append("<contactName>" + Misc.encodeForXml(getContactName()) + "</contactName>");

        if (getComments() != null)
            buffer.append("<comment>" + Misc.encodeForXml(getComments()) + "</comment>");

        if (getAddress() != null)
            buffer.append(getAddress().toXml());

        if (getContactInformation() != null)
            buffer.append(getContactInformation().toXml());

        AssignedDevice.toXml(getJobClockAssignments(), buffer);

        buffer.append("</site>");
    }

    public static String[] formatForList(EntityViewSettings viewSettings, String name, String id)
    {
        // Without subtitles the single entry is the combined description. With subtitles the title
        // and subtitle are returned as separate entries.
        if(!viewSettings.getShowSubtitle()) {
            return new String[] { getDescription(viewSettings, name, id) };
        }
        else {
            String title = getListTitle(viewSettings, name, id);
            String subTitle = getListSubtitle(viewSettings, name, id);

            if(subTitle != null && subTitle.length() > 0) {
                return new String[]{ title, subTitle};
            }
            else {
                return new String[]{ title };
            }
        }
    }

    public static String getDescription(EntityViewSettings viewSettings, String name, String id)
    {
        String title = getTitleInternal(viewSettings, name, id);
        String subTitle = getSubtitleInternal(viewSettings, name, id);

        // With ShowOrder 2, name "North" and ID "J7", this gives "North (J7)". With ShowOrder 0 it
        // is just "North".
        if(subTitle.length() != 0) {
            title += " (" + subTitle + ")";
        }

        return title;
    }

    public void addAssignedDevice(AssignedDevice assignment)
    {
        // The list is created on first use because clear() and setJobClockAssignments can leave it
        // null.
        if (_jobClockAssignments == null)
            _jobClockAssignments = new ArrayList<AssignedDevice>();

        _jobClockAssignments.add(assignment);
    }

    public static void remove(DataContext dc, String guid)
    {
        dc.delete("tb_Jobsite", "Guid = ?", new String[] {guid});
        // A null list is passed to AssignedDevice.set and Udf.set for the deleted guid, so the
        // related data is handled with the same calls that save uses.
        AssignedDevice.set(dc, null, guid);
        Udf.set(dc, null, guid);
    }

    private void updateLatLongFromAddress()
    {
        // Both values are cleared first, so an address without a location also clears any
        // coordinates stored earlier.
        _latitude = null;
        _longitude = null;
        if (_address != null) {
            if (_address.getLocation() != null) {
                _latitude = _address.getLocation().getLatitude();
                _longitude = _address.getLocation().getLongitude();
            }
        }
    }

    //Accessors ***********************************************

    public Address getAddress()
    {
        return _address;
    }

    public ContactInformation getContactInformation()
    {
        return _contactInformation;
    }

    public String getContactName()
    {
        return _contactName;
    }

    public String getIdNumber()
    {
        return _idNumber;
    }

    public ArrayList<AssignedDevice> getJobClockAssignments()
    {
        return _jobClockAssignments;
    }

    public Double getLatitude()
    {
        return _latitude;
    }

    public Double getLongitude()
    {
        return _longitude;
    }

    public String getName()
    {
        return _name;
    }

    public void setAddress(Address value)
    {
        _address = value;
    }

    public void setContactInformation(ContactInformation value)
    {
        _contactInformation = value;
    }

    public void setContactName(String value)
    {
        _contactName = value;
    }

    public void setIdNumber(String value)
    {
        _idNumber = value;
    }

    public void setJobClockAssignments(ArrayList<AssignedDevice> value)
    {
        _jobClockAssignments = value;
    }

    public void setLatitude(Double value)
    {
        _latitude = value;
    }

    public void setLongitude(Double value)
    {
        _longitude = value;
    }

    public void setName(String value)
    {
        _name = value;
    }

    public void setUdfs(ArrayList<Udf> value)
    {
        _udfs = value;
    }
}
