/*
 * Holds one on-site row: the employee GUID and the display name that the data model fills in and
 * the list adapter shows as the row title.
 */
package com.taldavel.mobile.sitehub;

public class SiteHubOnsiteDataModelItem {
    private String _employeeName;
    private String _employeeGuid;

    public String getEmployeeGuid() {
        return _employeeGuid;
    }

    public void setEmployeeGuid(String employeeGuid) {
        this._employeeGuid = employeeGuid;
    }

    public String getEmployeeName() {
        return _employeeName;
    }

    public void setEmployeeName(String employeeName) {
        this._employeeName = employeeName;
    }
}
