package com.taldavel.mobile.synchronization;

/**
 * Entities received per type during one refresh. ResponseData adds one for each entity element
 * it starts, and the Synchronizer reads the totals to know what changed.
 */
public class SyncCounts {
    public int Activity;
    public int DataTypeItem;
    public int Employee;
    public int Equipment;
    public int Group;
    public int Jobsite;

    public SyncCounts() {
    }
}
