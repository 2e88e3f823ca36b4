/*
 * Keeps a most-recently-used list for each employee in tb_RecentEntity, where Position 1 is the
 * newest entry. setRecent reads the current list, drops any earlier copy of the chosen entity,
 * keeps at most nine others, puts the new one first, renumbers them all from 1 and rewrites every
 * row for that employee. Entities are stored by GUID, with a type code of 1 for an employee, 2 for
 * a jobsite, 3 for a cost code and 0 otherwise.
 */
package com.taldavel.mobile.common;

import android.content.ContentValues;
import android.database.Cursor;

import com.taldavel.mobile.datamodel.BasicEntity;
import com.taldavel.mobile.datamodel.CostCode;
import com.taldavel.mobile.datamodel.DataContext;
import com.taldavel.mobile.datamodel.Employee;
import com.taldavel.mobile.datamodel.FormatSql;
import com.taldavel.mobile.datamodel.Jobsite;

import java.util.ArrayList;
import java.util.List;

public class RecentsHelper { 
   public static List<RecentEntity> getRecents(String employeeGuid, DataContext dataContext) { 
      List<RecentEntity> recents = new ArrayList<RecentEntity>();

      // The loop reads the current row before moving, so it relies on select returning the cursor
      // already on its first row; an empty result ends the loop at once.
      String sql = "SELECT Position, EntityGuid, EntityType FROM tb_RecentEntity WHERE EmployeeGuid = " + FormatSql.stringToSql(employeeGuid) + " ORDER BY Position ASC";
      Cursor cursor = dataContext.select(sql);
      while (!cursor.isAfterLast()) { 
         int ix = 0;
         int position = FormatSql.intFromSql(cursor, ix++);
         String entityGuid = FormatSql.stringFromSql(cursor, ix++);
         int entityType = FormatSql.intFromSql(cursor, ix++);

         recents.add(new RecentEntity(position, entityGuid, entityType, employeeGuid));
         cursor.moveToNext(); 
      }
      cursor.close();
      
      return recents;
   }
   
   // Optionally restricts to employees whose EntryMethod is 0 or unset
   public static List<RecentEntity> getRecents(String employeeGuid, DataContext dataContext, boolean restrictByTimeEntry) { 
      // With the restriction on, the inner join keeps only rows whose EntityGuid matches an
      // employee with EntryMethod 0 or NULL, so jobsite and cost-code entries are dropped as well.
      List<RecentEntity> recents = new ArrayList<RecentEntity>();

      String sql = "";
      if (restrictByTimeEntry) { 
         sql = "SELECT r.Position, r.EntityGuid, r.EntityType FROM tb_RecentEntity r " 
               + "INNER JOIN tb_Employee e ON r.EntityGuid = e.Guid AND (e.EntryMethod = 0 OR e.EntryMethod IS NULL)";
      } else { 
         sql = "SELECT r.Position, r.EntityGuid, r.EntityType FROM tb_RecentEntity r";
      }
      
      // The WHERE clause is appended after the optional join, so both query forms filter on the
      // owning employee and keep the same column order that the reads below expect.
      sql += " WHERE r.EmployeeGuid = " + FormatSql.stringToSql(employeeGuid) + " ORDER BY r.Position ASC";
      Cursor cursor = dataContext.select(sql);
      while (!cursor.isAfterLast()) { 
         int ix = 0;
         int position = FormatSql.intFromSql(cursor, ix++);
         String entityGuid = FormatSql.stringFromSql(cursor, ix++);
         int entityType = FormatSql.intFromSql(cursor, ix++);

         recents.add(new RecentEntity(position, entityGuid, entityType, employeeGuid));
         cursor.moveToNext(); 
      }
      cursor.close();
      
      return recents;
   }

   private static void insert(DataContext dataContext, RecentEntity recentEntity) { 
      ContentValues values = new ContentValues();
      values.put("Position", recentEntity.getOrder());
      values.put("EntityGuid", recentEntity.getEntityGuid());
      values.put("EntityType", recentEntity.getEntityType());
      values.put("EmployeeGuid", recentEntity.getEmployeeGuid());

      dataContext.insert("tb_RecentEntity", values);
   }

   private static void delete(DataContext dataContext, String employeeGuid) { 
      String sql = "DELETE FROM tb_RecentEntity WHERE EmployeeGuid = " + FormatSql.stringToSql(employeeGuid);
      dataContext.execWrite(sql);
   }

   /**
    * Type 0 is stored for any other entity type, and nothing here maps codes back to classes.
    */
   private static int typeForEntity(BasicEntity entity) { 
      int recentType = 0;

      if (entity instanceof Employee) {
         recentType = 1;
      } else if (entity instanceof Jobsite) {
         recentType = 2;
      } else if (entity instanceof CostCode) {
         recentType = 3;
      }

      return recentType;
   }

   public static void setRecent(String employeeGuid, BasicEntity entity, DataContext dataContext) { 
      // Retrieve current recents
      List<RecentEntity> recents = RecentsHelper.getRecents(employeeGuid, dataContext);

      // Remove any instances of this item
      List<RecentEntity> newRecents = new ArrayList<RecentEntity>();
      // GUIDs are compared ignoring case, and collection stops once nine entries remain, so with
      // the new item the list holds at most ten. Example: twelve entries without this GUID keep
      // positions 1 to 9, and the new entry makes ten.
      for (RecentEntity recent : recents) {
         if (!recent.getEntityGuid().equalsIgnoreCase(entity.getGuid())) { 
            newRecents.add(recent);
         }

         // Keep at most 9 existing entries
         if (newRecents.size() >= 9) { 
            break;
         }
      }

      // Insert new item at the top
      newRecents.add(0, new RecentEntity(0, entity.getGuid(), typeForEntity(entity), employeeGuid));

      // Update for order
      int index = 0;
      // Renumbers from 1, which also replaces the placeholder order 0 given to the new entry.
      for (RecentEntity recent : newRecents) {
         recent.setOrder(index + 1);
         index++;
      }

      // Remove all existing and re-add in new order
      delete(dataContext, employeeGuid);
      for (RecentEntity recent : newRecents) {
         insert(dataContext, recent);
      }
   }
}
