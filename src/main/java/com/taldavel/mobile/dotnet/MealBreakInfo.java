/*
 * Holds meal-break settings as private fields behind plain getters and setters that store and
 * return values unchanged, with no validation or derived values. The settings are notification
 * toggles and their times, break duration, minimum time worked, early clock-in behaviour and
 * message, a duration flag, and the prior cost code, location and equipment guids.
 */
package com.taldavel.mobile.dotnet;

import java.util.ArrayList;

public class MealBreakInfo {
    
    
    /**
     * Until a setter runs, booleans read false, ints read 0, and strings and the equipment list
     * read null.
     */
    private boolean _notifyBeforeBreak;
    /**
     * Times and durations are kept as the given ints, and no unit conversion or range check
     * happens in this class.
     */
    private int _notifyBeforeBreakTime;
    private boolean _notifyBeforeBreakEnd;
    private int _notifyBeforeBreakEndTime;
    private int _mealBreakDuration;
    private int _mealBreakTimeWorkedMinimum;
    private String _priorCostCodeGuid;
    private String _priorLocationGuid;
    private String _clockInEarlyBehavior;
    private String _clockInEarlyMessage;
    private boolean _specifyMealBreakDuration;
    private ArrayList<String> _priorEquipmentGuids;
    
    public String getClockInEarlyBehavior() { return _clockInEarlyBehavior; }
    public String getClockInEarlyMessage() { return _clockInEarlyMessage; }

    public int getMealBreakDuration() { return _mealBreakDuration; }
    public int getMealBreakTimeWorkedMinimum() { return _mealBreakTimeWorkedMinimum; }
    
    public boolean getNotifyBeforeBreak() { return _notifyBeforeBreak; }
    public boolean getNotifyBeforeBreakEnd() { return _notifyBeforeBreakEnd; }
    public int getNotifyBeforeBreakEndTime() { return _notifyBeforeBreakEndTime; }
    public int getNotifyBeforeBreakTime() { return _notifyBeforeBreakTime; }
    
    public String getPriorCostCodeGuid() { return _priorCostCodeGuid; }
    /**
     * Returns the stored list itself, so changes a caller makes to it are visible through this
     * object.
     */
    public ArrayList<String> getPriorEquipmentGuids() { return _priorEquipmentGuids; }
    public String getPriorLocationGuid() { return _priorLocationGuid; }
    
    public boolean getSpecifyMealBreakDuration() { return _specifyMealBreakDuration; }
    
    public void setClockInEarlyBehavior(String value) { _clockInEarlyBehavior = value; }
    public void setClockInEarlyMessage(String value) { _clockInEarlyMessage = value; }

    public void setMealBreakDuration(int value) { _mealBreakDuration = value; }
    public void setMealBreakTimeWorkedMinimum(int value) { _mealBreakTimeWorkedMinimum = value; }

    public void setNotifyBeforeBreak(boolean value) { _notifyBeforeBreak = value; }
    public void setNotifyBeforeBreakEnd(boolean value) { _notifyBeforeBreakEnd = value; }
    public void setNotifyBeforeBreakEndTime(int value) { _notifyBeforeBreakEndTime = value; }
    public void setNotifyBeforeBreakTime(int value) { _notifyBeforeBreakTime = value; }

    public void setPriorCostCodeGuid(String value) { _priorCostCodeGuid = value; }
    /**
     * Keeps the given list reference rather than a copy, so the caller and this object share one
     * list.
     */
    public void setPriorEquipmentGuids(ArrayList<String> value) { _priorEquipmentGuids = value; }
    public void setPriorLocationGuid(String value) { _priorLocationGuid = value; }

    public void setSpecifyMealBreakDuration(boolean value) { _specifyMealBreakDuration = value; }
}
