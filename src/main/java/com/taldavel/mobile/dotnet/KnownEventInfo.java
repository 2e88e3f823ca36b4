/*
 * Describes one known event for an employee. It holds the employee summary as an EmployeeInfo, the
 * location and cost code, the event time as a string, and the meal break flags. The two
 * constructors fill different subsets of these fields, and every field also has a plain getter and
 * setter.
 */
package com.taldavel.mobile.dotnet;

/**
 * Bridge to .NET to marshall known event data around
 */
public class KnownEventInfo {

    /**
     * This meal break form sets both meal break flags but leaves the location guid and the cost
     * code guid null.
     */
    public KnownEventInfo(EmployeeInfo employeeInfo, String locationName, String costCodeName, String eventDateTime, boolean isOnMealBreak, boolean employeeHasMealBreakPolicy) {
        _employee = employeeInfo;
        _locationName = locationName;
        _costCodeName = costCodeName;
        _eventDateTime = eventDateTime;
        _isOnMealBreak = isOnMealBreak;
        _employeeHasMealBreakPolicy = employeeHasMealBreakPolicy;
    }

    /**
     * This guid form sets the location and cost code guids but leaves both meal break flags at
     * false, the boolean default.
     */
    public KnownEventInfo(EmployeeInfo employeeInfo, String locationName, String locationGuid, String costCodeName, String costCodeGuid, String eventDateTime) {
        _employee = employeeInfo;
        _locationName = locationName;
        _locationGuid = locationGuid;
        _costCodeName = costCodeName;
        _costCodeGuid = costCodeGuid;
        _eventDateTime = eventDateTime;
    }

    private String _costCodeGuid;
    private String _costCodeName;
    /**
     * The EmployeeInfo is kept by reference, so later setter calls on that object are visible
     * through getEmployee.
     */
    private EmployeeInfo _employee;
    private boolean _employeeHasMealBreakPolicy;
    private String _eventDateTime;
    private boolean _isOnMealBreak;
    private String _locationGuid;
    private String _locationName;

    public String getCostCodeGuid() {
        return _costCodeGuid;
    }

    public String getCostCodeName() {
        return _costCodeName;
    }

    public EmployeeInfo getEmployee() {
        return _employee;
    }

    public boolean getEmployeeHasMealBreakPolicy() {
        return _employeeHasMealBreakPolicy;
    }

    public String getEventDateTime() {
        return _eventDateTime;
    }

    public boolean getIsOnMealBreak() {
        return _isOnMealBreak;
    }

    public String getLocationGuid() {
        return _locationGuid;
    }

    public String getLocationName() {
        return _locationName;
    }

    public void setCostCodeGuid(String costCodeGuid) {
        _costCodeGuid = costCodeGuid;
    }

    public void setCostCodeName(String costCodeName) {
        _costCodeName = costCodeName;
    }

    public void setEmployee(EmployeeInfo employee) {
        _employee = employee;
    }

    public void setEmployeeHasMealBreakPolicy(boolean employeeHasMealBreakPolicy) {
        _employeeHasMealBreakPolicy = employeeHasMealBreakPolicy;
    }

    public void setEventDateTime(String eventDateTime) {
        _eventDateTime = eventDateTime;
    }

    public void setIsOnMealBreak(boolean isOnMealBreak) {
        _isOnMealBreak = isOnMealBreak;
    }

    public void setLocationGuid(String locationGuid) {
        _locationGuid = locationGuid;
    }

    public void setLocationName(String locationName) {
        _locationName = locationName;
    }
}
