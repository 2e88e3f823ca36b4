package com.taldavel.mobile.dotnet;

/**
 * Bridge to .NET to marshall expense type data around
 */
public class ExpenseTypeInfo {

    /**
     * Plain id and name pair with no factory. Callers fill the fields.
     */
    public String id;
    public String name;

}
