/*
 * Holds a keytab's cost code guid, issued value and serial as private strings with plain getters
 * and setters. Nothing validates or converts them, and a new instance has all three set to null.
 */
package com.taldavel.mobile.dotnet;

/**
 * Bridge to .NET to marshall keytab data around
 */
public class KeytabInfo {

    private String _costCodeGuid;
    private String _issued;
    private String _serial;

    public String getCostCodeGuid() {
        return _costCodeGuid;
    }

    public String getIssued() {
        return _issued;
    }

    public String getSerial() {
        return _serial;
    }

    public void setCostCodeGuid(String costCodeGuid) {
        _costCodeGuid = costCodeGuid;
    }

    public void setIssued(String issued) {
        _issued = issued;
    }

    public void setSerial(String serial) {
        _serial = serial;
    }

}
