/*
 * Holds a short employee summary in private fields with getters and setters. The static
 * FromEmployee factory fills it from an Employee's guid, name parts, id number and entry method.
 * The factory uses an instance initializer in an anonymous subclass, so the object it returns has
 * that subclass as its runtime class rather than EmployeeInfo itself. KnownEventInfo holds one of
 * these as its employee.
 */
package com.taldavel.mobile.dotnet;

import com.taldavel.mobile.CoreApplication;
import com.taldavel.mobile.datamodel.Employee;

/**
 * Bridge to .NET to marshall employee data around
 */
public class EmployeeInfo {

    private String _employeeId;
    private String _entryMethod;
    private String _firstName;
    private String _idNumber;
    private String _lastName;
    private String _middleName;
    private String _suffix;

    public static EmployeeInfo FromEmployee(final Employee employee) {
        return new EmployeeInfo() {{
            setEmployeeId(employee.getGuid());
            setFirstName(employee.getFirstName());
            setMiddleName(employee.getMiddleName());
            setLastName(employee.getLastName());
            setSuffix(employee.getSuffix());
            setIdNumber(employee.getIdNumber());
            // The entry method is computed with the application context from CoreApplication and
            // stored as its String.valueOf text.
            setEntryMethod(String.valueOf(employee.determineEntryMethod(CoreApplication.getApplicationContext())));
        }};
    }

    public String getEmployeeId() {
        return _employeeId;
    }

    public String getEntryMethod() {
        return _entryMethod;
    }

    public String getFirstName() {
        return _firstName;
    }

    public String getIdNumber() {
        return _idNumber;
    }

    public String getLastName() {
        return _lastName;
    }

    public String getMiddleName() {
        return _middleName;
    }

    public String getSuffix() {
        return _suffix;
    }

    public void setEmployeeId(String employeeId) {
        this._employeeId = employeeId;
    }

    public void setEntryMethod(String entryMethod) {
        this._entryMethod = entryMethod;
    }

    public void setFirstName(String firstName) {
        this._firstName = firstName;
    }

    public void setIdNumber(String idNumber) {
        this._idNumber = idNumber;
    }

    public void setLastName(String lastName) {
        this._lastName = lastName;
    }

    public void setMiddleName(String middleName) {
        this._middleName = middleName;
    }

    public void setSuffix(String suffix) {
        this._suffix = suffix;
    }

}
