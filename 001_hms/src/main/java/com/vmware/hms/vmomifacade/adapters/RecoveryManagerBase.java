/*
 * Supplies the recovery-manager managed object with a default for every RecoveryManager operation,
 * and each default throws the VMODL NotImplemented fault. A concrete subclass provides the
 * ManagedObjectContext and overrides only the operations it serves. Any call it does not override
 * reaches the client as NotImplemented. The object identity is fixed here, so every subclass
 * publishes the same moid.
 */
package com.vmware.hms.vmomifacade.adapters;

import com.vmware.hms.ManagedObjectContext;
import com.vmware.hms.ManagedObjectWithContext;
import com.vmware.hms.NotInitializedException;
import com.vmware.vim.binding.hms.DiskBacking;
import com.vmware.vim.binding.hms.GroupOperationError;
import com.vmware.vim.binding.hms.MoKeyedStringValue;
import com.vmware.vim.binding.hms.RecoveryManager;
import com.vmware.vim.binding.hms.fault.HmsMethodFault;
import com.vmware.vim.binding.hms.fault.InvalidVmPowerState;
import com.vmware.vim.binding.hms.fault.ProtectedSiteNotAvailable;
import com.vmware.vim.binding.hms.fault.recovery.ReplicationPausedFault;
import com.vmware.vim.binding.vim.fault.DatacenterMismatch;
import com.vmware.vim.binding.vim.fault.NoPermission;
import com.vmware.vim.binding.vim.fault.VirtualHardwareVersionNotSupported;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.NotImplemented;

public abstract class RecoveryManagerBase extends ManagedObjectWithContext implements RecoveryManager {
   /**
    * Builds the identity from the VMODL type name of the RecoveryManager interface and the literal
    * id "recovery-manager", and passes both to the parent with the context.
    * NotInitializedException from the parent is passed straight through to the subclass
    * constructor.
    */
   protected RecoveryManagerBase(ManagedObjectContext moContext) throws NotInitializedException {
      super(getVmodlTypeName(RecoveryManager.class), "recovery-manager", moContext);
   }

   @Override
   public MoKeyedStringValue[] getGroupsRecoverySolution(
         ManagedObjectReference[] replicationGroups) {
      // No throws clause names NotImplemented, so the fault is unchecked. Every stub in this class
      // relies on that to throw it from any signature.
      throw new NotImplemented();
   }

   @Override
   public GroupOperationError[] setGroupsRecoverySolution(
         ManagedObjectReference[] replicationGroups, String recoveredBy) {
      throw new NotImplemented();
   }

   @Override
   public void validateRecoverySource(ManagedObjectReference group)
         throws ProtectedSiteNotAvailable, InvalidVmPowerState, ReplicationPausedFault, NoPermission {
      // None of the declared faults is raised by this default. The list matters to subclasses: an
      // override may declare only these checked faults, or their subtypes.
      throw new NotImplemented();
   }

   @Override
   public void remoteValidateRecoverySource(ManagedObjectReference group)
      throws NoPermission {
      // This method declares only NoPermission, unlike validateRecoverySource. An override here
      // therefore cannot declare ProtectedSiteNotAvailable or the other source-validation faults.
      throw new NotImplemented();
   }

   @Override
   public void validateRecoveryTarget(ManagedObjectReference group, String groupInstanceId,
         ManagedObjectReference folder,
         ManagedObjectReference pool, ManagedObjectReference host,
         DiskBacking[] excludedDiskBackings,
         Boolean forceConfigFileOverwrite) throws DatacenterMismatch,
         NoPermission, VirtualHardwareVersionNotSupported, HmsMethodFault {
      throw new NotImplemented();
   }

   @Override
   public ManagedObjectReference recoverGroup(ManagedObjectReference group,
         String groupInstanceId,
         ManagedObjectReference folder,
         ManagedObjectReference pool, ManagedObjectReference host,
         DiskBacking[] excludedDiskBackings, boolean sync, Boolean powerOn,
         com.vmware.vim.binding.hms.RecoveryManager.RecoveryType recoveryType) throws DatacenterMismatch,
         HmsMethodFault {
      // The default throws before it reads sync, powerOn or recoveryType. Callers therefore get a
      // fault, never a null reference.
      throw new NotImplemented();
   }

   @Override
   public ManagedObjectReference testCleanup(ManagedObjectReference group) throws HmsMethodFault {
      throw new NotImplemented();
   }
}
