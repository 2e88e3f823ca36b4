package com.taldavel.mobile.dotnet;

/**
 * Bridge to .NET to marshall session data around
 */
public class EmployeeState {

    public String CostCodeGuid;
    /**
     * Times and coordinates are carried as strings, not parsed values.
     */
    public String DateTime;
    public String EmployeeGuid;
    public String Latitude;
    public String LocationGuid;
    public String Longitude;
    public String State;

}
