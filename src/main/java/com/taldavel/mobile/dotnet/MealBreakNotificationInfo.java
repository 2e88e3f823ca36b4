/*
 * Carries a notification subset of meal-break settings plus an event history string. It exposes
 * them through plain getters and setters that store values unchanged.
 */
package com.taldavel.mobile.dotnet;

public class MealBreakNotificationInfo {
    /**
     * Event history is kept as one opaque string that nothing here parses or checks, and it reads
     * null until it is set.
     */
    private String _eventHistory;
    
    /**
     * These six fields mirror same-named fields in MealBreakInfo, but the two classes share no
     * type, so values must be copied field by field.
     */
    private boolean _notifyBeforeBreak;
    private int _notifyBeforeBreakTime;
    private boolean _notifyBeforeBreakEnd;
    private int _notifyBeforeBreakEndTime;
    private int _mealBreakDuration;
    private int _mealBreakTimeWorkedMinimum;
    
    public String getEventHistory() { return _eventHistory; }
    public int getMealBreakDuration() { return _mealBreakDuration; }
    
    public int getMealBreakTimeWorkedMinimum() { return _mealBreakTimeWorkedMinimum; }
    public boolean getNotifyBeforeBreak() { return _notifyBeforeBreak; }
    public boolean getNotifyBeforeBreakEnd() { return _notifyBeforeBreakEnd; }
    
    public int getNotifyBeforeBreakEndTime() { return _notifyBeforeBreakEndTime; }
    public int getNotifyBeforeBreakTime() { return _notifyBeforeBreakTime; }
    
    public void setEventHistory(String value) { _eventHistory = value; }
    public void setMealBreakDuration(int value) { _mealBreakDuration = value; }
    
    public void setMealBreakTimeWorkedMinimum(int value) { _mealBreakTimeWorkedMinimum = value; }
    public void setNotifyBeforeBreak(boolean value) { _notifyBeforeBreak = value; }
    public void setNotifyBeforeBreakEnd(boolean value) { _notifyBeforeBreakEnd = value; }
    
    public void setNotifyBeforeBreakEndTime(int value) { _notifyBeforeBreakEndTime = value; }
    public void setNotifyBeforeBreakTime(int value) { _notifyBeforeBreakTime = value; }
    
}
