/*
 * Holds one feed event as built from a table row: its guid, type, time, version and four optional
 * custom strings, each with a plain getter and setter.
 */
package com.taldavel.mobile.sitehub;

import java.util.Date;

public class SiteHubFeedDataModelItem {

    /**
     * The model keeps this unique within its list and uses it to skip rows it already holds.
     */
    private String _eventGuid;
    private String _eventType;
    /**
     * Sort key for the newest-first order, so it must be set before the list is sorted.
     */
    private Date _dateTime;
    /**
     * The model also checks this value against the employee's inclusion list. Any of the custom
     * values is null when the row lacks it.
     */
    private String _custom1;
    private String _custom2;
    private String _custom3;
    private String _custom4;
    /**
     * Zero when the row had no Version or one that could not be parsed.
     */
    private int _version;

    public String getCustom1() {
        return _custom1;
    }

    public String getCustom2() {
        return _custom2;
    }

    public String getCustom3() {
        return _custom3;
    }

    public String getCustom4() {
        return _custom4;
    }

    public Date getDateTime() {
        return _dateTime;
    }

    public String getEventGuid() {
        return _eventGuid;
    }

    public String getEventType() {
        return _eventType;
    }

    public int getVersion() {
        return _version;
    }

    public void setCustom1(String value) {
        _custom1 = value;
    }

    public void setCustom2(String value) {
        _custom2 = value;
    }

    public void setCustom3(String value) {
        _custom3 = value;
    }

    public void setCustom4(String value) {
        _custom4 = value;
    }

    public void setDateTime(Date value) {
        _dateTime = value;
    }

    public void setEventGuid(String value) {
        _eventGuid = value;
    }

    public void setEventType(String value) {
        _eventType = value;
    }

    public void setVersion(int version) {
        _version = version;
    }


}
