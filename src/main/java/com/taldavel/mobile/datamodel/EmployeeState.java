/*
 * Records each employee's latest working state in tb_EmployeeState, with activity, jobsite, time
 * and location. addState is the main entry: it checks the company, employee and activity guids,
 * opens its own DataContext, wipes the table once under a flag in AppSettings, deletes the
 * employee's earlier rows and inserts a new row marked WORKING or NOTWORKING. insertNew and save
 * write a row by guid, updating first and inserting when no row matches; hydrate and fetchWithGuid
 * read a row back, and fetchUnsentGuids lists every stored guid.
 */
package com.taldavel.mobile.datamodel;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;

import com.taldavel.mobile.persistentstate.AppSettings;
import com.taldavel.mobile.util.Constants;
import com.taldavel.mobile.util.Guid;
import com.taldavel.mobile.util.LocationHelper;
import com.taldavel.mobile.util.LogFile;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EmployeeState {

    //region Constructors

    private String _activityGuid;
    private String _companyGuid;
    private String _createdByGuid;
    private Date _dateTime;
    private String _employeeGuid;
    private String _guid;
    private String _jobsiteGuid;
    /**
     * Stored as XML in the Location column.
     */
    private Location _location;
    /**
     * Holds "WORKING" or "NOTWORKING" when written by addState.
     */
    private String _state;

    public EmployeeState() {
        super();
    }
    //endregion

    //region Public static methods

    public static List<String> fetchUnsentGuids(DataContext dc) {
        // Returns the guid of every row, with no status filter, so any state still stored counts
        // as unsent; a null cursor gives an empty list.
        ArrayList<String> result = new ArrayList<>();
        String sql = "SELECT Guid FROM tb_EmployeeState";
        Cursor c = dc.select(sql);

        if (c != null) {
            while (!c.isAfterLast()) {
                String guid = FormatSql.stringFromSql(c, 0);
                result.add(guid);
                c.moveToNext();
            }
            c.close();
        }
        return result;
    }

    //endregion

    //region Public methods

    public static EmployeeState fetchWithGuid(DataContext dc, String guid) {
        EmployeeState eems = new EmployeeState();
        eems.setGuid(guid);
        // Null when no row has this guid.
        return eems.hydrate(dc) ? eems : null;
    }

    public static EmployeeState insertNew(DataContext dc, String activityGuid, String companyGuid, String createdByGuid,
                                          Date dateTime, String employeeGuid, String guid, String jobsiteGuid, String state, Location location) {

        // The caller supplies the guid, and the row is saved before the instance is returned.
        EmployeeState newEems = new EmployeeState();
        newEems.setActivityGuid(activityGuid);
        newEems.setCompanyGuid(companyGuid);
        newEems.setCreatedByGuid(createdByGuid);
        newEems.setDateTime(dateTime);
        newEems.setEmployeeGuid(employeeGuid);
        newEems.setGuid(guid);
        newEems.setJobsiteGuid(jobsiteGuid);
        newEems.setState(state);
        newEems.setLocation(location);

        newEems.save(dc);
        return newEems;
    }

    public static void remove(DataContext dc, String guid) {
        dc.delete(
            "tb_EmployeeState",
            "Guid = ?",
            new String[]{guid});
    }

    private static void removeForEmployee(DataContext dc, String employeeGuid) {
        // Deletes every state row of one employee, so once addState inserts, that employee has a
        // single current row.
        dc.delete(
            "tb_EmployeeState",
            "EmployeeGuid = ?",
            new String[]{employeeGuid});
    }

    private static void removeAll(DataContext dc) {
        // Deletes the states of all employees; addState calls it only while the cleared flag is 0.
        dc.execWrite("DELETE FROM tb_EmployeeState");
    }

    public static void addState(Date dateTime, String employeeGuid, String jobsiteGuid, String activityGuid, Location location, Context context) {
        String companyId = AppSettings.getCloudServiceCompanyGuid(context);

        // A missing company, employee or activity guid logs an error and returns before any
        // database connection is opened.
        if (companyId == null) {
            LogFile.e("EMST:MissingCompanyGuid");
            return;
        }

        if (employeeGuid == null) {
            LogFile.e("EMST:MissingEmployeeGuid");
            return;
        }

        if (activityGuid == null) {
            LogFile.e("EMST:MissingActivityGuid");
            return;
        }

        // This method opens its own connection and closes it after the insert. The new row's
        // creator is the employee from AppSettings, while employeeGuid is the person the state is
        // about; the state is NOTWORKING for the clock-out or meal-break activity guid and WORKING
        // for any other.
        DataContext dc = new DataContext(context);
        dc.open();

        // Clear out all old states once
        if (AppSettings.getEmployeStateCleared(context) == 0) {
            // The flag is set to 1 before the wipe, so every later call skips it.
            AppSettings.setEmployeStateCleared(context, 1);
            removeAll(dc);
        }

        // Remove previous last state
        removeForEmployee(dc, employeeGuid);

        // Add the new state
        insertNew(dc,
            activityGuid,
            AppSettings.getCloudServiceCompanyGuid(context),
            AppSettings.getEmployeeGuid(context),
            dateTime,
            employeeGuid,
            Guid.newGuid(),
            jobsiteGuid,
            (activityGuid.equals(Constants.GUID_CLOCK_OUT) || activityGuid.equals(Constants.GUID_COST_CODE_MEAL_BREAK)) ? "NOTWORKING" : "WORKING",
            location);

        dc.close();
        LogFile.i("EMST:Add");
    }

    //endregion

    //region Methods

    public boolean hydrate(DataContext dc) {
        boolean result = false;

        // Columns are read by their position in this SELECT, and Location is parsed back from XML.
        String sql = "SELECT ActivityGuid,CompanyGuid,CreatedByGuid,EmployeeGuid,JobsiteGuid,State,DateTime,Location FROM tb_EmployeeState WHERE Guid = ?";

        Cursor c = dc.select(sql, new String[]{_guid});
        if (c == null) return false;

        if (c.getCount() > 0) {
            result = true;

            this._activityGuid = FormatSql.stringFromSql(c, 0);
            this._companyGuid = FormatSql.stringFromSql(c, 1);
            this._createdByGuid = FormatSql.stringFromSql(c, 2);
            this._employeeGuid = FormatSql.stringFromSql(c, 3);
            this._jobsiteGuid = FormatSql.stringFromSql(c, 4);
            this._state = FormatSql.stringFromSql(c, 5);
            this._dateTime = FormatSql.dateTimeFromSql(c, 6);
            this._location = LocationHelper.fromXml(FormatSql.stringFromSql(c, 7));
        }

        c.close();

        return result;
    }

    public void save(DataContext dc) {
        ContentValues values = new ContentValues();
        values.put("ActivityGuid", this._activityGuid);
        values.put("CompanyGuid", this._companyGuid);
        values.put("CreatedByGuid", this._createdByGuid);
        values.put("EmployeeGuid", this._employeeGuid);
        values.put("JobsiteGuid", this._jobsiteGuid);
        values.put("State", this._state);
        values.put("DateTime", FormatSql.getDateTimeLong(this._dateTime));
        values.put("Location", LocationHelper.toXml(this._location, false));

        // Updates by Guid first; only when no row matches is Guid added and a row inserted.
        if (dc.update("tb_EmployeeState", values, "Guid = ?", new String[]{this._guid}) == 0) {
            values.put("Guid", this._guid);
            dc.insert("tb_EmployeeState", values);
        }
    }

    //endregion

    //region Getters and Setters

    public String getActivityGuid() {
        return _activityGuid;
    }

    public String getCompanyGuid() {
        return _companyGuid;
    }

    public String getCreatedByGuid() {
        return _createdByGuid;
    }

    public Date getDateTime() {
        return _dateTime;
    }

    public String getEmployeeGuid() {
        return _employeeGuid;
    }

    public String getGuid() {
        return _guid;
    }

    public String getJobsiteGuid() {
        return _jobsiteGuid;
    }

    public Location getLocation() {
        return _location;
    }

    public String getState() {
        return _state;
    }

    public void setActivityGuid(String value) {
        _activityGuid = value;
    }

    public void setCompanyGuid(String value) {
        _companyGuid = value;
    }

    public void setCreatedByGuid(String value) {
        _createdByGuid = value;
    }

    public void setDateTime(Date value) {
        _dateTime = value;
    }

    public void setEmployeeGuid(String value) {
        _employeeGuid = value;
    }

    public void setGuid(String value) {
        _guid = value;
    }

    public void setJobsiteGuid(String value) {
        _jobsiteGuid = value;
    }

    public void setLocation(Location value) {
        _location = value;
    }

    public void setState(String value) {
        _state = value;
    }

    //endregion
}
