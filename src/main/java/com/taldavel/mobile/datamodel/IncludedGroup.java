/*
 * Records which groups an entity includes in tb_IncludedGroup, the table that getGroupWhereClause
 * in Group reads to admit groups for viewset 4.
 */
package com.taldavel.mobile.datamodel;

import android.content.ContentValues;
import android.database.Cursor;

import com.taldavel.mobile.util.LogFile;

public class IncludedGroup {
    /**
     * The group Guid goes in the IncludedGuid column, which the Group visibility subquery selects.
     */
    public static void add(DataContext dataContext, String entityGuid, String groupGuid) {
        ContentValues values = new ContentValues();

        values.put("Status", 0);
        values.put("EntityGuid", entityGuid);
        values.put("IncludedGuid", groupGuid);
        dataContext.insert("tb_IncludedGroup", values);
    }

    public static void clear(DataContext dataContext, String entityGuid) {
        dataContext.delete("tb_IncludedGroup", "EntityGuid = ?", new String[] { entityGuid });
    }

    /**
     * A null cursor is logged with the entity Guid and reported as no included groups instead of
     * failing.
     */
    public static boolean entityHasIncluded(DataContext dataContext, String entityGuid) {
        String sql = "SELECT IncludedGuid FROM tb_IncludedGroup WHERE EntityGuid = ? LIMIT 1";
        Cursor cursor = dataContext.select(sql, new String[] { entityGuid });
        if (cursor != null) {
            int count = cursor.getCount();
            cursor.close();
            return (count != 0);
        } else {
            LogFile.e("INGR:entityHasIncluded:" + entityGuid);
            return false;
        }
    }
}
