/*
 * Holds one policy group's meal-break settings and maps them to a single tb_MealPolicy row keyed
 * by PolicyGroupGuid. getPolicy and hydrate read that row into the fields. insertNew fills the
 * fields through the setters and writes them with save, and remove deletes the group's row. save
 * updates first and inserts only when no row matched, so through this class a group keeps at most
 * one row. PolicyGroup drives these calls: it deletes the row before saving, and it saves a policy
 * only when its guid equals Policy.POLICY_TYPE_MEAL.
 */
package com.taldavel.mobile.datamodel;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * The inherited policy group guid is the lookup key for every query here, while the inherited guid
 * is stored as an ordinary column.
 */
public class MealPolicy extends Policy
{
    private String _clockInEarlyBehavior;
    private String _clockInEarlyMessage;
    private int _mealBreakDuration;
    private int _mealBreakTimeWorkedMinimum;
    private boolean _notifyBeforeBreak;
    private boolean _notifyBeforeBreakEnd;
    private int _notifyBeforeBreakEndTime;
    private int _notifyBeforeBreakTime;
    private boolean _specifyMealBreakDuration;
    
    /**
     * Returns null when the cursor is null or no row matches, so callers must check the result.
     * The group guid is set before hydrate because it is the query parameter.
     */
    public static MealPolicy getPolicy(DataContext ctx, String policyGroupGuid)
    {
        MealPolicy result = new MealPolicy();
        result.setPolicyGroupGuid(policyGroupGuid);
        if (result.hydrate(ctx))
            return result;
        return null;
    }

    /**
     * Writes straight away through save, so the returned object already has its row. Pass
     * Policy.POLICY_TYPE_MEAL as guid if PolicyGroup is to save it again later.
     */
    public static MealPolicy insertNew(DataContext ctx, String policyGroupGuid, String guid,
        String clockInEarlyBehavior, String clockInEarlyMessage, int mealBreakDuration,
        int mealBreakTimeWorkedMinimum, boolean notifyBeforeBreak, boolean notifyBeforeBreakEnd,
        int notifyBeforeBreakEndTime, int notifyBeforeBreakTime, boolean specifyMealBreakDuration)
    {
        MealPolicy result = new MealPolicy();
        result.setPolicyGroupGuid(policyGroupGuid);
        
        result.setGuid(guid);
        result.setClockInEarlyBehavior(clockInEarlyBehavior);
        result.setClockInEarlyMessage(clockInEarlyMessage);
        result.setMealBreakDuration(mealBreakDuration);
        result.setMealBreakTimeWorkedMinimum(mealBreakTimeWorkedMinimum);
        result.setNotifyBeforeBreak(notifyBeforeBreak);
        result.setNotifyBeforeBreakEnd(notifyBeforeBreakEnd);
        result.setNotifyBeforeBreakEndTime(notifyBeforeBreakEndTime);
        result.setNotifyBeforeBreakTime(notifyBeforeBreakTime);
        result.setSpecifyMealBreakDuration(specifyMealBreakDuration);
        
        result.save(ctx);
        return result;
    }
    
    /**
     * Deletes by group rather than by the policy's own guid, which clears every meal row of that
     * group.
     */
    public static void remove(DataContext ctx, String policyGroupGuid)
    {
        ctx.delete("tb_MealPolicy", "PolicyGroupGuid = ?", new String[]{policyGroupGuid});
    }

    /**
     * Fills the fields from the row matching _policyGroupGuid and returns true only when a row was
     * found. With no row, the fields keep whatever values they held before.
     */
    public boolean hydrate(DataContext ctx)
    {
        boolean didHydrate = false;
        Cursor cursor = ctx.select("SELECT Guid," +
                                    "ClockInEarlyBehavior," +
                                    "ClockInEarlyMessage," +
                                    "MealBreakDuration," +
                                    "MealBreakTimeWorkedMinimum," +
                                    "NotifyBeforeBreak," +
                                    "NotifyBeforeBreakEnd," +
                                    "NotifyBeforeBreakEndTime," +
                                    "NotifyBeforeBreakTime," +
                                    "SpecifyMealBreakDuration" +
                                    " FROM tb_MealPolicy WHERE PolicyGroupGuid = ?",
                                    new String[]{_policyGroupGuid}
                                  );
        if (cursor == null) return false;
        if (cursor.getCount() > 0)
        {
            // Column indexes follow the order of the SELECT list, so adding a column means
            // shifting these indexes to match.
            _guid = FormatSql.stringFromSql(cursor, 0);
            _clockInEarlyBehavior = FormatSql.stringFromSql(cursor, 1);
            _clockInEarlyMessage = FormatSql.stringFromSql(cursor, 2);
            _mealBreakDuration = FormatSql.intFromSql(cursor, 3);
            _mealBreakTimeWorkedMinimum = FormatSql.intFromSql(cursor, 4);
            // Flags are stored as integers and only 1 reads as true, so a stored 2 or -1 reads as
            // false.
            _notifyBeforeBreak = (FormatSql.intFromSql(cursor, 5) == 1);
            _notifyBeforeBreakEnd = (FormatSql.intFromSql(cursor, 6) == 1);
            _notifyBeforeBreakEndTime = FormatSql.intFromSql(cursor, 7);
            _notifyBeforeBreakTime = FormatSql.intFromSql(cursor, 8);
            _specifyMealBreakDuration = (FormatSql.intFromSql(cursor, 9) == 1);
            
            didHydrate = true; 
        }
        cursor.close();
        return didHydrate;
    }

    public void save(DataContext ctx)
    {
        final ContentValues values = new ContentValues();
        values.put("Guid", _guid);
        values.put("ClockInEarlyBehavior", _clockInEarlyBehavior);
        values.put("ClockInEarlyMessage", _clockInEarlyMessage);
        values.put("MealBreakDuration", _mealBreakDuration );
        values.put("MealBreakTimeWorkedMinimum", _mealBreakTimeWorkedMinimum);
        // The booleans go in as they are, and hydrate reads them back by comparing the column with
        // 1.
        values.put("NotifyBeforeBreak", _notifyBeforeBreak);
        values.put("NotifyBeforeBreakEnd", _notifyBeforeBreakEnd);
        values.put("NotifyBeforeBreakEndTime", _notifyBeforeBreakEndTime);
        values.put("NotifyBeforeBreakTime", _notifyBeforeBreakTime);
        values.put("SpecifyMealBreakDuration", _specifyMealBreakDuration);
        
        // Try updating row if it already exists
        if (ctx.update("tb_MealPolicy", values, "PolicyGroupGuid = ?", new String[]{_policyGroupGuid}) == 0)
        {
            // Update returned 0, which means the row does not exist yet.  Insert it.
            values.put("PolicyGroupGuid", _policyGroupGuid);
            // PolicyGroupGuid is added only here because on the update path the WHERE clause
            // already fixes it. Without it, hydrate could not find the new row.
            ctx.insert("tb_MealPolicy", values);
        }
    }

    
    // Accessors
    public String getClockInEarlyBehavior()
    {
        return _clockInEarlyBehavior;
    }
    
    public String getClockInEarlyMessage()
    {
        return _clockInEarlyMessage;
    }
    
    public int getMealBreakDuration()
    {
        return _mealBreakDuration;
    }
    
    public int getMealBreakTimeWorkedMinimum()
    {
        return _mealBreakTimeWorkedMinimum;
    }
    
    public boolean getNotifyBeforeBreak()
    {
        return _notifyBeforeBreak;
    }
    
    public boolean getNotifyBeforeBreakEnd()
    {
        return _notifyBeforeBreakEnd;
    }
    
    public int getNotifyBeforeBreakEndTime()
    {
        return _notifyBeforeBreakEndTime;
    }
    
    public int getNotifyBeforeBreakTime()
    {
        return _notifyBeforeBreakTime;
    }
    
    public boolean getSpecifyMealBreakDuration()
    {
        return _specifyMealBreakDuration;
    }
    
    /**
     * Setters only change the fields; nothing reaches the database until save is called.
     */
    public void setClockInEarlyBehavior(String value)
    {
        _clockInEarlyBehavior = value;
    }
    
    public void setClockInEarlyMessage(String value)
    {
        _clockInEarlyMessage = value;
    }
    
    public void setMealBreakDuration(int value)
    {
        _mealBreakDuration = value;
    }
    
    public void setMealBreakTimeWorkedMinimum(int value)
    {
        _mealBreakTimeWorkedMinimum = value;
    }
    
    public void setNotifyBeforeBreak(boolean value)
    {
        _notifyBeforeBreak = value;
    }
    
    public void setNotifyBeforeBreakEnd(boolean value)
    {
        _notifyBeforeBreakEnd = value;
    }
    
    public void setNotifyBeforeBreakEndTime(int value)
    {
        _notifyBeforeBreakEndTime = value;
    }
    
    public void setNotifyBeforeBreakTime(int value)
    {
        _notifyBeforeBreakTime = value;
    }
    
    public void setSpecifyMealBreakDuration(boolean value)
    {
        _specifyMealBreakDuration = value;
    }
}
