/* Stand-in for the virtualization API binding type AuthorizationManager: managed object (interface with the calls the code makes) */

package com.vmware.vim.binding.vim;

public interface AuthorizationManager extends com.vmware.vim.binding.vmodl.ManagedObject {
   com.vmware.vim.binding.vim.AuthorizationManager.Role[] getRoleList();
   void disableMethods(com.vmware.vim.binding.vmodl.ManagedObjectReference[] entity, com.vmware.vim.binding.vim.AuthorizationManager.DisabledMethodRequest[] method, String sourceId, boolean sessionScope);
   com.vmware.vim.binding.vim.AuthorizationManager.EntityPrivilege[] hasUserPrivilegeOnEntities(com.vmware.vim.binding.vmodl.ManagedObjectReference[] entities, String userName, String[] privId);
   void removeEntityPermission(com.vmware.vim.binding.vmodl.ManagedObjectReference entity, String user, boolean isGroup);
   void setEntityPermissions(com.vmware.vim.binding.vmodl.ManagedObjectReference entity, com.vmware.vim.binding.vim.AuthorizationManager.Permission[] permission);
   com.vmware.vim.binding.vim.AuthorizationManager.DisabledMethodInfo[] queryDisabledMethods(com.vmware.vim.binding.vmodl.ManagedObjectReference entity);
   void removeRole(int roleId, boolean failIfUsed);
   boolean[] hasPrivilegeOnEntity(com.vmware.vim.binding.vmodl.ManagedObjectReference entity, String sessionId, String[] privId);
   void enableMethods(com.vmware.vim.binding.vmodl.ManagedObjectReference[] entity, com.vmware.vim.binding.vmodl.MethodName[] method, String sourceId);
   int addAuthorizationRole(String name, String[] privIds);
   void updateAuthorizationRole(int roleId, String newName, String[] privIds);

   /**
    * Unlike the vSphere authorization role, this stub has no system flag and no info description.
    */
   public static class Role {
      public int roleId;
      public String name;
      public String[] privilege;
      public int getRoleId() { return roleId; }
      public void setRoleId(int roleId) { this.roleId = roleId; }
      public String getName() { return name; }
      public void setName(String name) { this.name = name; }
      public String[] getPrivilege() { return privilege; }
      public void setPrivilege(String[] privilege) { this.privilege = privilege; }
   }

   public static class Permission {
      public com.vmware.vim.binding.vmodl.ManagedObjectReference entity;
      public String principal;
      public boolean group;
      public int roleId;
      public boolean propagate;
      public Permission() { }
      public Permission(com.vmware.vim.binding.vmodl.ManagedObjectReference entity, String principal, boolean group, int roleId, boolean propagate) { this.entity = entity; this.principal = principal; this.group = group; this.roleId = roleId; this.propagate = propagate; }
      public com.vmware.vim.binding.vmodl.ManagedObjectReference getEntity() { return entity; }
      public void setEntity(com.vmware.vim.binding.vmodl.ManagedObjectReference entity) { this.entity = entity; }
      public String getPrincipal() { return principal; }
      public void setPrincipal(String principal) { this.principal = principal; }
      public boolean isGroup() { return group; }
      public void setGroup(boolean group) { this.group = group; }
      public int getRoleId() { return roleId; }
      public void setRoleId(int roleId) { this.roleId = roleId; }
      public boolean isPropagate() { return propagate; }
      public void setPropagate(boolean propagate) { this.propagate = propagate; }
   }

   public static class PrivilegeAvailability {
      public String privId;
      public boolean isGranted;
      public String getPrivId() { return privId; }
      public void setPrivId(String privId) { this.privId = privId; }
      public boolean isIsGranted() { return isGranted; }
      public void setIsGranted(boolean isGranted) { this.isGranted = isGranted; }
   }

   public static class EntityPrivilege {
      public com.vmware.vim.binding.vmodl.ManagedObjectReference entity;
      public com.vmware.vim.binding.vim.AuthorizationManager.PrivilegeAvailability[] privAvailability;
      public com.vmware.vim.binding.vmodl.ManagedObjectReference getEntity() { return entity; }
      public void setEntity(com.vmware.vim.binding.vmodl.ManagedObjectReference entity) { this.entity = entity; }
      public com.vmware.vim.binding.vim.AuthorizationManager.PrivilegeAvailability[] getPrivAvailability() { return privAvailability; }
      public void setPrivAvailability(com.vmware.vim.binding.vim.AuthorizationManager.PrivilegeAvailability[] privAvailability) { this.privAvailability = privAvailability; }
   }

   public static class DisabledMethodSource {
      public String sourceId;
      public String getSourceId() { return sourceId; }
      public void setSourceId(String sourceId) { this.sourceId = sourceId; }
   }

   public static class DisabledMethodRequest {
      public com.vmware.vim.binding.vmodl.MethodName method;
      public String reasonId;
      public com.vmware.vim.binding.vmodl.MethodName getMethod() { return method; }
      public void setMethod(com.vmware.vim.binding.vmodl.MethodName method) { this.method = method; }
      public String getReasonId() { return reasonId; }
      public void setReasonId(String reasonId) { this.reasonId = reasonId; }
   }

   public static class DisabledMethodInfo {
      public com.vmware.vim.binding.vmodl.MethodName method;
      public com.vmware.vim.binding.vim.AuthorizationManager.DisabledMethodSource[] sources;
      public com.vmware.vim.binding.vmodl.MethodName getMethod() { return method; }
      public void setMethod(com.vmware.vim.binding.vmodl.MethodName method) { this.method = method; }
      public com.vmware.vim.binding.vim.AuthorizationManager.DisabledMethodSource[] getSources() { return sources; }
      public void setSources(com.vmware.vim.binding.vim.AuthorizationManager.DisabledMethodSource[] sources) { this.sources = sources; }
   }
}
