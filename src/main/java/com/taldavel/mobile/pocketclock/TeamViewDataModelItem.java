/*
 * Plain holder for one team member's row: employee and activity guid and name, the punch time, a
 * location and a read-only flag, filled through the setters when the team view model is populated
 * and read through the getters by the list and map views.
 */
package com.taldavel.mobile.pocketclock;

import android.location.Location;

import java.util.Date;

public class TeamViewDataModelItem
{
    private String   _activityGuid;
    private String   _activityName;
    /**
     * Punch time of the working state; the list fragment calls getTime() on it for each row, so
     * items shown there need it set.
     */
    private Date     _date;
    private String   _employeeGuid;
    private String   _employeeName;
    private boolean  _isReadOnly;
    /**
     * Null means no position; the map fragment skips items whose location is null when it places
     * markers.
     */
    private Location _location;

    public String getActivityGuid()
    {
        return _activityGuid;
    }

    public String getActivityName()
    {
        return _activityName;
    }

    public Date getDate()
    {
        return _date;
    }

    public String getEmployeeGuid()
    {
        return _employeeGuid;
    }

    public String getEmployeeName()
    {
        return _employeeName;
    }

    public Location getLocation()
    {
        return _location;
    }

    public void setActivityGuid(String guid)
    {
        _activityGuid = guid;
    }

    public void setActivityName(String name)
    {
        _activityName = name;
    }

    public void setDate(Date date)
    {
        _date = date;
    }

    public void setEmployeeGuid(String guid)
    {
        _employeeGuid = guid;
    }

    public void setEmployeeName(String name)
    {
        _employeeName = name;
    }

    public void setIsReadOnly(boolean value)
    {
        _isReadOnly = value;
    }

    public void setLocation(Location location)
    {
        _location = location;
    }

}
