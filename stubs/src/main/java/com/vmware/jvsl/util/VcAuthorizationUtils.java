/* Stand-in for the helper library's authorization helpers on the virtualization manager: privilege
 * checks (a session must hold the privilege on the VM, else NoPermission naming the VM and the
 * privilege is thrown) and disabling or re-enabling methods of an entity under a source id. */
package com.vmware.jvsl.util;

import com.vmware.vim.binding.vim.AuthorizationManager;
import com.vmware.vim.binding.vim.fault.NoPermission;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodName;

import java.util.ArrayList;
import java.util.List;

public class VcAuthorizationUtils {

   public static final String VM_UNREGISTER_PRIVILEGE = "VirtualMachine.Inventory.Unregister";
   public static final String VM_CONFIGURE_REPLICATION_PRIVILEGE = "VirtualMachine.Hbr.ConfigureReplication";

   private final AuthorizationManager authorizationManager;

   public VcAuthorizationUtils(AuthorizationManager authorizationManager) {
      this.authorizationManager = authorizationManager;
   }

   public void verifyVmUnregisterPrivilege(ManagedObjectReference vmRef, String sessionId) {
      verifyPrivilege(vmRef, sessionId, VM_UNREGISTER_PRIVILEGE);
   }

   public void verifyVmConfigureReplicationPrivilege(ManagedObjectReference vmRef, String sessionId) {
      verifyPrivilege(vmRef, sessionId, VM_CONFIGURE_REPLICATION_PRIVILEGE);
   }

   protected void verifyPrivilege(ManagedObjectReference entity, String sessionId, String privilege) {
      final boolean[] granted = authorizationManager.hasPrivilegeOnEntity(entity, sessionId, new String[] { privilege });
      if (granted == null || granted.length == 0 || !granted[0]) {
         throw new NoPermission(entity, privilege, null);
      }
   }

   /** Disables the methods of the entity for the source, giving reason as reason id. */
   public void disableEntityMethods(ManagedObjectReference entityRef, String[] methodNames, String sourceId, String reason) {
      final AuthorizationManager.DisabledMethodRequest[] requests =
            new AuthorizationManager.DisabledMethodRequest[methodNames.length];
      for (int i = 0; i < methodNames.length; i++) {
         requests[i] = new AuthorizationManager.DisabledMethodRequest();
         requests[i].setMethod(new MethodName(methodNames[i]));
         requests[i].setReasonId(reason);
      }
      authorizationManager.disableMethods(new ManagedObjectReference[] { entityRef }, requests, sourceId, false);
   }

   /** Enables every method of the entity that the source disabled; returns their names. */
   public List<String> enableEntityMethods(ManagedObjectReference entityRef, String sourceId) {
      final List<MethodName> methods = new ArrayList<>();
      final AuthorizationManager.DisabledMethodInfo[] infos = authorizationManager.queryDisabledMethods(entityRef);
      if (infos != null) {
         for (AuthorizationManager.DisabledMethodInfo info : infos) {
            if (info.getSources() == null) {
               continue;
            }
            for (AuthorizationManager.DisabledMethodSource source : info.getSources()) {
               if (sourceId != null && sourceId.equals(source.getSourceId())) {
                  methods.add(info.getMethod());
                  break;
               }
            }
         }
      }
      final List<String> names = new ArrayList<>();
      if (!methods.isEmpty()) {
         authorizationManager.enableMethods(new ManagedObjectReference[] { entityRef },
               methods.toArray(new MethodName[0]), sourceId);
         for (MethodName m : methods) {
            names.add(m.getName());
         }
      }
      return names;
   }

   /** Enables one method of the entity that the source disabled. */
   public void enableMethod(ManagedObjectReference entityRef, String methodName, String sourceId) {
      authorizationManager.enableMethods(new ManagedObjectReference[] { entityRef },
            new MethodName[] { new MethodName(methodName) }, sourceId);
   }
}
