/*
 * Stand-in for one of the virtualization manager API's faults: NoPermission,
 * a fault (exception) bean with the properties its callers read and set; serialises with Jackson.
 */
package com.vmware.vim.binding.vim.fault;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.RuntimeFault;

/**
 * In the API, NoPermission extends SecurityError, but this stub extends RuntimeFault directly, so
 * code catching SecurityError would not catch it here.
 */
public class NoPermission extends RuntimeFault {
   private static final long serialVersionUID = 1L;

   private ManagedObjectReference object;
   private String privilegeId;
   private EntityPrivileges[] missingPrivileges;

   public NoPermission() {
   }

   public NoPermission(ManagedObjectReference object, String privilegeId, EntityPrivileges[] missingPrivileges) {
      this.object = object;
      this.privilegeId = privilegeId;
      this.missingPrivileges = missingPrivileges;
   }

   public ManagedObjectReference getObject() {
      return object;
   }

   public void setObject(ManagedObjectReference object) {
      this.object = object;
   }

   public String getPrivilegeId() {
      return privilegeId;
   }

   public void setPrivilegeId(String privilegeId) {
      this.privilegeId = privilegeId;
   }

   public EntityPrivileges[] getMissingPrivileges() {
      return missingPrivileges;
   }

   public void setMissingPrivileges(EntityPrivileges[] missingPrivileges) {
      this.missingPrivileges = missingPrivileges;
   }

   /** The privileges missing on one entity. */
   public static class EntityPrivileges {
      private ManagedObjectReference entity;
      private String[] privIds;

      public EntityPrivileges() {
      }

      public EntityPrivileges(ManagedObjectReference entity, String[] privIds) {
         this.entity = entity;
         this.privIds = privIds;
      }

      public ManagedObjectReference getEntity() {
         return entity;
      }

      public void setEntity(ManagedObjectReference entity) {
         this.entity = entity;
      }

      public String[] getPrivIds() {
         return privIds;
      }

      public void setPrivIds(String[] privIds) {
         this.privIds = privIds;
      }
   }
}
