/*
 * Plain holder for one row of tb_RecentEntity: a position, the recent entity's GUID and type code,
 * and the GUID of the employee whose list it belongs to.
 */
package com.taldavel.mobile.common;

public class RecentEntity { 
   private int _order;
   private String _entityGuid;
   private int _entityType;
   private String _employeeGuid;
    
   public RecentEntity(int order, String entityGuid, int entityType, String employeeGuid) {
      _order = order;
      _entityGuid = entityGuid;
      _entityType = entityType;
      _employeeGuid = employeeGuid;
   }
   
   public int getOrder() { return _order; }
   /**
    * Only the order can change after construction; RecentsHelper.setRecent renumbers entries
    * through this setter before rewriting them.
    */
   public void setOrder(int value) { _order = value; }

   public String getEntityGuid() { return _entityGuid; }
   public int getEntityType() { return _entityType; }
   public String getEmployeeGuid() { return _employeeGuid; }
}
