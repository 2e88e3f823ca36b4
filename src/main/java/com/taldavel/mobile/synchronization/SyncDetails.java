package com.taldavel.mobile.synchronization;

import java.util.ArrayList;

/**
 * What one sync sent and received. RequestWriter.getActivityXml sets the didSend flags for the
 * sections it wrote, so markAllDataAsSynced marks only those. The didReceive flags are set from
 * the refresh's receive counts.
 */
public class SyncDetails {
    public boolean didSendKnownEvents;
    public boolean didSendSessions;
    public boolean didSendEmployees;
    public boolean didSendJobsites;
    public boolean didSendActivities;
    public boolean didSendEquipments;
    public boolean didSendDataTypeItems;

    public boolean didReceiveEmployees;
    public boolean didReceiveJobsites;
    public boolean didReceiveActivities;
    public boolean didReceiveEquipments;
    public boolean didReceiveDataTypeItems;

    /**
     * The field note guids written into the activity packet. Null when none were sent.
     */
    public ArrayList<String> sentFieldNoteGuids;

    public SyncDetails() {
    }
}
