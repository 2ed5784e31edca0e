/*
 * Stand-in for one of the replication server API's datastore faults: InvalidTargetStorageTypesHierarchy,
 * a fault (exception) bean with the properties its callers read and set; serialises with Jackson.
 */
package com.vmware.vim.binding.hms.fault.datastore;

public class InvalidTargetStorageTypesHierarchy extends StorageFault {
   private static final long serialVersionUID = 1L;

   private String groupMoId;
   private String parentDiskStorageType;
   private String childDiskStorageType;

   public InvalidTargetStorageTypesHierarchy() {
   }

   public String getGroupMoId() {
      return groupMoId;
   }

   public void setGroupMoId(String groupMoId) {
      this.groupMoId = groupMoId;
   }

   public String getParentDiskStorageType() {
      return parentDiskStorageType;
   }

   public void setParentDiskStorageType(String parentDiskStorageType) {
      this.parentDiskStorageType = parentDiskStorageType;
   }

   public String getChildDiskStorageType() {
      return childDiskStorageType;
   }

   public void setChildDiskStorageType(String childDiskStorageType) {
      this.childDiskStorageType = childDiskStorageType;
   }
}
