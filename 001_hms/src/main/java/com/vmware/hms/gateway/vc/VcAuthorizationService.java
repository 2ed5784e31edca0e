package com.vmware.hms.gateway.vc;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.List;

/**
 * Contains helper methods for verification of privileges for specific operations and
 * enabling/disabling of methods of VM or host.
 */
public interface VcAuthorizationService {

   /**
    * Verifies if the VM can be unregistered.
    *
    * @param vmRef Reference to the replicated VM to be unregistered.
    */
   void verifyVmUnregisterPrivilege(ManagedObjectReference vmRef);

   /**
    * Verifies if the VM can be configured with a replication credential and configuration.
    * @param vmRef Reference to the replicated VM to be configured.
    */
   void verifyVmConfigureReplicationPrivilege(ManagedObjectReference vmRef);

   /**
    * Disables the specified methods of a specific entity.
    *
    * @param entityRef Entity whose methods should be disabled.
    * @param methodNames Methods that should be disabled.
    * @param sourceId Method disabling source ID.
    * @param reason String that represents the internal reason for disabling method.
    */
   void disableEntityMethods(ManagedObjectReference entityRef, String[] methodNames, String sourceId, String reason);

   /**
    * Enables all methods for that entity that were disabled by the caller.
    *
    * @param entityRef Entity whose methods should be enabled.
    * @param sourceId Method disabling source ID.
    *
    * @return Enabled method names.
    */
   List<String> enableEntityMethods(ManagedObjectReference entityRef, String sourceId);

   /**
    * Enables a specific method for that entity that was disabled by the caller.
    *
    * @param entityRef Entity whose method should be enabled.
    * @param methodName Specific method name.
    * @param sourceId Method disabling source ID.
    */
   void enableMethod(ManagedObjectReference entityRef, String methodName, String sourceId);
}
