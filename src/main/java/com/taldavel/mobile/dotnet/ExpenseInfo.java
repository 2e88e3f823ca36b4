package com.taldavel.mobile.dotnet;

/**
 * Bridge to .NET to marshall expense data around
 */
public class ExpenseInfo {

    /**
     * Amount and date are carried as strings, so no parsing happens on this side.
     */
    public String amount;
    public String comments;
    public String date;
    public String employeeId;
    public String employeeName;
    public String guid;
    public String locationId;
    public String locationName;
    public boolean sent;
    public String typeId;
    public String typeName;

}
