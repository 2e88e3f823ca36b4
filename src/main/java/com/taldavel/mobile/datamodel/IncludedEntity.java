/*
 * Records and queries which entities a given entity includes, as one tb_IncludedEntity row per
 * EntityGuid and IncludedGuid pair. Rows are added one at a time and removed all at once per
 * entity.
 */
package com.taldavel.mobile.datamodel;

import android.content.ContentValues;
import android.database.Cursor;

public class IncludedEntity {
    /**
     * Adds one pair with Status 0 and checks for no existing pair, so callers wanting a fresh set
     * call clear first.
     */
    public static void add(DataContext dataContext, String entityGuid, String includedEntityGuid) {
        ContentValues values = new ContentValues();

        values.put("Status", 0);
        values.put("EntityGuid", entityGuid);
        values.put("IncludedGuid", includedEntityGuid);
        dataContext.insert("tb_IncludedEntity", values);
    }

    public static void clear(DataContext dataContext, String entityGuid) {
        dataContext.delete("tb_IncludedEntity", "EntityGuid = ?", new String[] { entityGuid });
    }

    /**
     * LIMIT 1 keeps the cursor to at most one row, so this only asks whether any inclusion exists.
     */
    public static boolean entityHasIncluded(DataContext dataContext, String entityGuid) {
        String sql = "SELECT IncludedGuid FROM tb_IncludedEntity WHERE EntityGuid = ? LIMIT 1";
        String[] args = new String[] { entityGuid };
        Cursor cursor = dataContext.select(sql, args);
        int count = cursor.getCount();
        cursor.close();
        return (count != 0);
    }

    /**
     * The count is the number of returned rows, read from cursor.getCount rather than from a COUNT
     * query.
     */
    public static int entityIncludedCount(DataContext dataContext, String entityGuid) {
        String sql = "SELECT IncludedGuid FROM tb_IncludedEntity WHERE EntityGuid = ?";
        String[] args = new String[] { entityGuid };
        Cursor cursor = dataContext.select(sql, args);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    public static boolean entityIncludesEntity(DataContext dataContext, String entityGuid, String includedEntityGuid) {
        String sql = "SELECT IncludedGuid FROM tb_IncludedEntity WHERE EntityGuid = ? AND IncludedGuid = ? LIMIT 1";
        String[] args = new String[] { entityGuid, includedEntityGuid };
        Cursor cursor = dataContext.select(sql, args);
        int count = cursor.getCount();
        cursor.close();
        return (count != 0);
    }
}
