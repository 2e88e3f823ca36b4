/*
 * Loads, saves and queries named groups of employees, jobsites, cost codes or equipment. Each
 * group is stored as one tb_Group row plus one tb_GroupMember row per member. An instance is
 * filled by hydrate from its Guid and written back by save, which upserts the group row and then
 * rebuilds every member row from the in-memory list. Static helpers count, list and delete groups
 * directly in SQL. The count and listing queries share getGroupWhereClause, so each sees the same
 * set of groups for the current employee. The integer kind picks which entity table member rows
 * are joined against, so members whose entity row is missing are left out of lists and counts.
 */
package com.taldavel.mobile.datamodel;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import com.taldavel.mobile.persistentstate.AppSettings;
import com.taldavel.mobile.util.Constants;
import com.taldavel.mobile.util.Guid;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Status, Guid and CreatedByGuid come from BasicEntity. The constructor runs clear, so a new
 * instance starts with an empty member list rather than null.
 */
public class Group extends BasicEntity {
    private int _kind;
    /**
     * Order of the group among groups of the same kind; the short insertNew sets it one past the
     * current maximum.
     */
    private int _listPosition;
    private String _name;
    /**
     * Member Guids held in memory; save treats this list as the full membership and replaces the
     * stored rows with it.
     */
    private ArrayList<String> _memberGuids;

    public Group() {
        clear();
    }

    /**
     * Returns true for Constants.GUID_ALL, compared ignoring case, without running a query;
     * otherwise true only when a tb_Group row has this Guid.
     */
    public static boolean exists(DataContext dataContext, String guid) {
        if (guid.equalsIgnoreCase(Constants.GUID_ALL)) {
            return true;
        }
        String sql = "SELECT Name FROM tb_Group WHERE Guid = ?";
        Cursor cursor = dataContext.select(sql, new String[] { guid } );
        boolean exists = (cursor.getCount() > 0);
        cursor.close();
        return exists;
    }

    /**
     * The inner join means only members that still have a row in the entity table for the kind are
     * returned; a member row pointing at a missing entity is skipped.
     */
    public static ArrayList<String> fetchMemberGuids(DataContext dataContext, int kind, String groupGuid) {
        ArrayList<String> guids = new ArrayList<>();
        String sql = null;
        // kind: 1 = employee, 2 = jobsite, 3 = cost code, 4 = equipment
        switch (kind) {
            case 1:
                sql = "SELECT e.Guid FROM tb_GroupMember m INNER JOIN tb_Employee e ON m.MemberGuid = e.Guid WHERE m.GroupGuid = ?";
                break;
            case 2:
                sql = "SELECT j.Guid FROM tb_GroupMember m INNER JOIN tb_Jobsite j ON m.MemberGuid = j.Guid WHERE m.GroupGuid = ?";
                break;
            case 3:
                sql = "SELECT a.Guid FROM tb_GroupMember m INNER JOIN tb_CostCode a ON m.MemberGuid = a.Guid WHERE m.GroupGuid = ?";
                break;
            case 4:
                sql = "SELECT e.Guid FROM tb_GroupMember m INNER JOIN tb_Equipment e ON m.MemberGuid = e.Guid WHERE m.GroupGuid = ?";
                break;
        }
        Cursor cursor = dataContext.select(sql, new String[] { groupGuid } );
        while (!cursor.isAfterLast()) {
            guids.add(FormatSql.stringFromSql(cursor, 0));
            cursor.moveToNext();
        }
        cursor.close();
        return guids;
    }

    /**
     * Returns null when hydrate finds no row, so callers get either a fully loaded group with its
     * members or nothing.
     */
    public static Group fetchWithGuid(DataContext dataContext, String guid) {
        Group group = new Group();
        group.setGuid(guid);
        if (group.hydrate(dataContext)) return group;
        return null;
    }

    public static Group fetchWithName(DataContext dataContext, String name) {
        Group group = null;

        String groupGuid = null;
        String sql = "SELECT Guid FROM tb_Group WHERE Name = ?";
        Cursor cursor = dataContext.select(sql, new String[]{ name });
        // Only the Guid is read here; the full load goes through fetchWithGuid, so members are
        // loaded the same way as for a Guid lookup.
        if (cursor.getCount() > 0) groupGuid = FormatSql.stringFromSql(cursor, 0);
        cursor.close();

        if (groupGuid == null) return null;
        group = Group.fetchWithGuid(dataContext, groupGuid);
        return group;
    }

    public static int getGroupCount(DataContext dataContext, Context context, int entityType) {
        // Counts groups of one kind, narrowed by the shared visibility clause, which is null and
        // adds nothing except for employee groups in the SaaS app.
        StringBuilder sql = new StringBuilder("SELECT COUNT(*) AS GroupCount FROM tb_Group g WHERE g.Kind = " + entityType);
        String whereClause = Group.getGroupWhereClause(context, dataContext, entityType);
        if (whereClause != null) sql.append(" AND " + whereClause);
        Cursor cursor = dataContext.select(sql.toString());
        int count = FormatSql.intFromSql(cursor, 0);
        cursor.close();
        return count;
    }

    /**
     * Builds a Bundle keyed by group Guid whose value is that group's member count, running one
     * count query per visible group.
     */
    public static Bundle getGroupMemberCounts(DataContext dataContext, Context context, int entityType) {
        StringBuilder sql = new StringBuilder("SELECT Guid FROM tb_Group g WHERE g.Kind = " + entityType);
        String whereClause = Group.getGroupWhereClause(context, dataContext, entityType);
        if (whereClause != null) sql.append(" AND " + whereClause);

        Bundle bundle = new Bundle();
        String guid;
        Cursor cursor = dataContext.select(sql.toString());
        while (!cursor.isAfterLast()) {
            guid = FormatSql.stringFromSql(cursor, 0);
            bundle.putInt(guid, fetchMemberCount(dataContext, entityType, guid));
            cursor.moveToNext();
        }
        cursor.close();

        return bundle;
    }

    /**
     * For employee groups (type 1), when AppSettings reports the SaaS app as 1, returns a clause
     * on alias g; for anything else it returns null and callers add no filter. A group qualifies
     * when Status bit 32 is set and CreatedByGuid is null or the current employee. Viewset 1 also
     * admits groups with bits 64 and 32 both clear. Viewset 4 also admits groups listed in
     * tb_IncludedGroup for the employee; other viewsets get only the first test. Example under
     * viewset 1: Status 0 passes, while Status 32 created by someone else fails.
     */
    public static String getGroupWhereClause(Context context, DataContext dataContext, int entityType) {
        if ((entityType == 1) && (AppSettings.getIsSaasApp(context) == 1)) {
            String groupIsUnowned = String.format(Locale.US, "((g.Status & %d) <> %d)", 64, 64);
            String groupIsOwned = String.format(Locale.US, "((g.Status & %d) = %d)", 32, 32);
            String groupIsVisible = String.format(Locale.US, "((g.Status & %d) <> %d)", 32, 32);
            String createdByClause = "g.CreatedByGuid = '" + AppSettings.getEmployeeGuid(context) + "'";

            String whereClauseOwnership = groupIsOwned + " AND (g.CreatedByGuid IS NULL OR " + createdByClause + ")";
            String whereClauseGroupsAllowed = null;
            int viewset = Employee.determineViewset(dataContext, AppSettings.getEmployeeGuid(context));
            if (viewset == 1) whereClauseGroupsAllowed = "( " + groupIsUnowned + " AND " + groupIsVisible + " )";
            if (viewset == 4) whereClauseGroupsAllowed = " g.Guid IN ( SELECT IncludedGuid FROM tb_IncludedGroup WHERE EntityGuid = '" + AppSettings.getEmployeeGuid(context) + "' )";

            String whereClause;
            if (whereClauseGroupsAllowed == null) whereClause = "( " + whereClauseOwnership + " )";
            else whereClause = "( " + whereClauseOwnership + " OR " + whereClauseGroupsAllowed + " )";
            return whereClause;
        }
        return null;
    }

    public static Group insertNew(DataContext dataContext, String name, int kind, ArrayList<String> memberGuids, String createdByGuid) {
        int listPosition;
        // The new group goes one position after the highest ListPosition for its kind, so with a
        // current maximum of 5 it is saved at 6. The Guid is generated here and the rest is handed
        // to the full insertNew.
        Cursor cursor = dataContext.select("SELECT MAX(ListPosition) AS MaxPos FROM tb_Group WHERE Kind = ?", new String[]{String.valueOf(kind)});
        listPosition = FormatSql.intFromSql(cursor, 0);
        cursor.close();
        listPosition++;

        String guid = Guid.newGuid();
        Group group = insertNew(dataContext, guid, name, kind, listPosition, memberGuids, createdByGuid);

        return group;
    }

    /**
     * Deletes each group in turn, with its member rows, through the single-Guid remove.
     */
    public static void remove(DataContext dataContext, ArrayList<String> groupGuids) {
        for (int i = 0; i < groupGuids.size(); i++) {
            Group.remove(dataContext, groupGuids.get(i));
        }
    }

    /**
     * Counts member rows of visible groups of this kind. Unlike the per-group counts, it does not
     * join to the entity table, so a row whose member entity is gone still makes this true.
     */
    public static boolean thereAreNonEmptyGroupsWithKind(DataContext dataContext, Context context, int kind) {
        StringBuilder sql = new StringBuilder("SELECT COUNT(*) AS GroupCount FROM tb_GroupMember m INNER JOIN tb_Group g ON m.GroupGuid = g.Guid");
        sql.append(" WHERE g.Kind = " + kind);
        String whereClause = Group.getGroupWhereClause(context, dataContext, kind);
        if (whereClause != null) sql.append(" AND " + whereClause);
        Cursor cursor = dataContext.select(sql.toString());
        int count = FormatSql.intFromSql(cursor, 0);
        cursor.close();
        return (count > 0);
    }

    @Override
    public void clear() {
        _status = 0;
        _name = null;
        _guid = null;
        _kind = 0;
        _listPosition = 0;
        // A fresh list, not null, so save and markMemberEntitiesReadOnly can iterate right after
        // construction.
        _memberGuids = new ArrayList<String>();
    }

    @Override
    public void dehydrate() {
        // Drops the member list. The group must be hydrated or given a list again before save or
        // markMemberEntitiesReadOnly, both of which iterate it.
        _memberGuids = null;
    }

    @Override
    public String[] formatForList(EntityViewSettings settings) {
        // Group has no list text of its own; both view formatters return null.
        return null;
    }

    @Override
    public String getDescription(EntityViewSettings settings) {
        return null;
    }

    @Override
    public boolean hydrate(DataContext dataContext) {
        boolean found = false;

        String sql = "SELECT Status, Name, Kind, ListPosition, CreatedByGuid FROM tb_Group WHERE Guid = ?";
        String[] args = new String[] { _guid };
        Cursor cursor = dataContext.select(sql, args);
        // A null cursor counts as not found rather than as an error.
        if (cursor == null) return false;
        cursor.moveToFirst();
        if (cursor.getCount() > 0) {
            _status = FormatSql.intFromSql(cursor, 0);
            int col = 1;
            _name = FormatSql.stringFromSql(cursor,col++);
            _kind = FormatSql.intFromSql(cursor, col++);
            _listPosition = FormatSql.intFromSql(cursor, col++);
            _createdByGuid = FormatSql.stringFromSql(cursor,col++);
            // Members are loaded with the kind just read, so they are filtered against that kind's
            // entity table.
            _memberGuids = Group.fetchMemberGuids(dataContext, _kind, _guid);
            found = true;
        }
        cursor.close();

        return found;
    }

    public int getKind() { return _kind; }

    public ArrayList<String> getMemberGuids() { return _memberGuids; }

    public String getName() { return _name; }

    public void markMemberEntitiesReadOnly(DataContext dataContext) {
        // Each member is flagged in the data context under the group's kind; this needs a non-null
        // member list.
        for (int i = 0; i < _memberGuids.size(); i++) {
            dataContext.setEntityWithGuidNotWritable(_kind, _memberGuids.get(i));
        }
    }

    /**
     * Writes member additions and removals straight to tb_GroupMember without touching
     * _memberGuids, so a later save would rebuild membership from the older in-memory list. Adds
     * run before removes, so a Guid in both lists ends up removed.
     */
    public void processChanges(DataContext dataContext, ArrayList<String> guidsToAdd, ArrayList<String> guidsToRemove) {
        String guid;
        ContentValues values;

        if (guidsToAdd != null) {
            for (int i = 0; i < guidsToAdd.size(); i++) {
                guid = guidsToAdd.get(i);
                values = new ContentValues();
                values.put("Status", 0);
                values.put("GroupGuid", _guid);
                values.put("MemberGuid", guid);
                values.put("Kind", _kind);
                dataContext.insert("tb_GroupMember", values);
            }
        }
        if (guidsToRemove != null) {
            for (int i = 0; i < guidsToRemove.size(); i++) {
                guid = guidsToRemove.get(i);
                dataContext.delete("tb_GroupMember", "GroupGuid = ? AND MemberGuid = ?", new String[]{_guid, guid});
            }
        }
    }

    @Override
    public void save(DataContext dataContext) {
        ContentValues values = new ContentValues();
        values.put("Status", _status);
        values.put("Name", _name);
        values.put("Kind", _kind);
        values.put("ListPosition", _listPosition);
        values.put("CreatedByGuid", _createdByGuid);
        // Updates first and inserts only when no row matched, so the same call both creates and
        // rewrites the group row.
        int updateCount = dataContext.update("tb_Group", values, "Guid = ?", new String[] { _guid });
        if (updateCount == 0) {
            values.put("Guid", _guid);
            dataContext.insert("tb_Group", values);
        }

        // Every stored member row for the group is deleted and rewritten from _memberGuids, so a
        // member missing from the list is lost.
        dataContext.delete("tb_GroupMember", "GroupGuid = ?", new String[] { _guid });
        for( int i = 0; i < _memberGuids.size(); i++ ) {
            values.clear();
            values.put("GroupGuid", _guid);
            values.put("MemberGuid", _memberGuids.get(i));
            values.put("Kind", _kind);
            dataContext.insert("tb_GroupMember", values);
        }
    }

    public void setKind(int kind) { _kind = kind; }

    /**
     * Keeps the caller's list itself, so later changes to that list show up in the group.
     */
    private void setMemberGuids(ArrayList<String> memberGuids) {
        _memberGuids = memberGuids;
    }

    public void setListPosition(int listPosition) { _listPosition = listPosition; }

    public void setName(String name) {
        _name = name;
    }

    @Override
    public String toString() {
        return _name;
    }

    /**
     * Rewrites only Status, Name, Kind and ListPosition on the group row. CreatedByGuid and
     * members stay as stored, and nothing is inserted when no row has this Guid.
     */
    public void update(DataContext dataContext) {
        ContentValues values = new ContentValues();
        values.put("Status", _status);
        values.put("Name", _name);
        values.put("Kind", _kind);
        values.put("ListPosition", _listPosition);
        dataContext.update("tb_Group", values, "Guid = ?", new String[] { _guid });
    }

    public static void remove(DataContext dataContext, String groupGuid) {
        // Deletes the group row and then every member row that names it.
        dataContext.delete("tb_Group", "Guid = ?", new String[] { groupGuid });
        dataContext.delete("tb_GroupMember", "GroupGuid = ?", new String[] { groupGuid });
    }

    public static Group insertNew(DataContext dataContext, String guid, String name, int kind, int listPosition,
                                  ArrayList<String> memberGuids, String createdByGuid) {
        // resetStatusNewlyCreated runs before the setters and save runs last, so the group row and
        // its member rows are written by that one save.
        Group group = new Group();
        group.resetStatusNewlyCreated();
        group.setGuid(guid);
        group.setCreatedByGuid(createdByGuid);
        group.setName(name);
        group.setKind(kind);
        group.setListPosition(listPosition);
        group.setMemberGuids(memberGuids);
        group.save(dataContext);
        return group;
    }

    /**
     * Same joins as fetchMemberGuids but returns a count, so only members that exist in the type's
     * entity table are counted.
     */
    private static int fetchMemberCount(DataContext dataContext, int entityType, String groupGuid) {
        String sql = null;
        switch (entityType) {
            case 1:
                sql = "SELECT COUNT(*) FROM tb_GroupMember m INNER JOIN tb_Employee e ON m.MemberGuid = e.Guid WHERE m.GroupGuid = ?";
                break;
            case 2:
                sql = "SELECT COUNT(*) FROM tb_GroupMember m INNER JOIN tb_Jobsite j ON m.MemberGuid = j.Guid WHERE m.GroupGuid = ?";
                break;
            case 3:
                sql = "SELECT COUNT(*) FROM tb_GroupMember m INNER JOIN tb_CostCode a ON m.MemberGuid = a.Guid WHERE m.GroupGuid = ?";
                break;
            case 4:
                sql = "SELECT COUNT(*) FROM tb_GroupMember m INNER JOIN tb_Equipment e ON m.MemberGuid = e.Guid WHERE m.GroupGuid = ?";
                break;
        }
        Cursor cursor = dataContext.select(sql, new String[] { groupGuid } );
        int count = FormatSql.intFromSql(cursor, 0);
        cursor.close();
        return count;
    }

    /**
     * Builds a display phrase with singular and plural forms: for type 1, a count of 0 gives "no
     * employees", 1 gives "1 employee" and 7 gives "7 employees". Returns null for a type outside
     * 1 to 4.
     */
    public static String getMemberCountString(int entityType, int groupCount) {
        String value = null;
        if (groupCount == 0) {
            if (entityType == 1)
                value = "no employees";
            else if (entityType == 2)
                value = "no locations";
            else if (entityType == 3)
                value = "no cost codes";
            else if (entityType == 4)
                value = "no equipment";
        } else if (groupCount == 1) {
            if (entityType == 1)
                value = "1 employee";
            else if (entityType == 2)
                value = "1 location";
            else if (entityType == 3)
                value = "1 cost code";
            else if (entityType == 4)
                value = "1 equipment item";
        } else {
            if (entityType == 1)
                value = groupCount + " employees";
            else if (entityType == 2)
                value = groupCount + " locations";
            else if (entityType == 3)
                value = groupCount + " cost codes";
            else if (entityType == 4)
                value = groupCount + " equipment items";
        }
        return value;
    }
}
