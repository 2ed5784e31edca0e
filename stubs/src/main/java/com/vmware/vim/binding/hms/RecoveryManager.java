/* Stand-in for the replication server's generated API (hms): RecoveryManager, written from its uses in this project. */
package com.vmware.vim.binding.hms;

import com.vmware.vim.binding.hms.fault.HmsMethodFault;
import com.vmware.vim.binding.hms.fault.InvalidVmPowerState;
import com.vmware.vim.binding.hms.fault.ProtectedSiteNotAvailable;
import com.vmware.vim.binding.hms.fault.recovery.ReplicationPausedFault;
import com.vmware.vim.binding.vim.fault.DatacenterMismatch;
import com.vmware.vim.binding.vim.fault.NoPermission;
import com.vmware.vim.binding.vim.fault.VirtualHardwareVersionNotSupported;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;

public interface RecoveryManager extends ManagedObject {
   MoKeyedStringValue[] getGroupsRecoverySolution(ManagedObjectReference[] replicationGroups);
   GroupOperationError[] setGroupsRecoverySolution(ManagedObjectReference[] replicationGroups, String recoveredBy);
   void validateRecoverySource(ManagedObjectReference group) throws ProtectedSiteNotAvailable, InvalidVmPowerState, ReplicationPausedFault, NoPermission;
   void remoteValidateRecoverySource(ManagedObjectReference group) throws NoPermission, InvalidVmPowerState, com.vmware.vim.binding.hms.fault.VmNotConnectedFault;
   void validateRecoveryTarget(ManagedObjectReference group, String groupInstanceId, ManagedObjectReference folder, ManagedObjectReference pool, ManagedObjectReference host, DiskBacking[] excludedDiskBackings, Boolean forceConfigFileOverwrite) throws DatacenterMismatch, NoPermission, VirtualHardwareVersionNotSupported, HmsMethodFault;
   ManagedObjectReference recoverGroup(ManagedObjectReference group, String groupInstanceId, ManagedObjectReference folder, ManagedObjectReference pool, ManagedObjectReference host, DiskBacking[] excludedDiskBackings, boolean sync, Boolean powerOn, RecoveryManager.RecoveryType recoveryType) throws DatacenterMismatch, HmsMethodFault;
   ManagedObjectReference testCleanup(ManagedObjectReference group) throws HmsMethodFault;
   void getGroupsRecoverySolution(ManagedObjectReference[] groupRefs, Future<MoKeyedStringValue[]> fRecoveredBy);
   void setGroupsRecoverySolution(ManagedObjectReference[] groupRefs, String recoveredBy, Future<GroupOperationError[]> f);
   void validateRecoverySource(ManagedObjectReference groupRef, Future<Void> f);
   void testCleanup(ManagedObjectReference group, Future<ManagedObjectReference> fCleanupGroupTask);
   void remoteValidateRecoverySource(ManagedObjectReference groupRef, Future<Void> f);
   void validateRecoveryTarget(ManagedObjectReference groupRef, String groupInstanceId, ManagedObjectReference folderRef, ManagedObjectReference poolRef, ManagedObjectReference hostRef, DiskBacking[] excludedDiskBackings, Boolean forceConfigFileOverwrite, Future<Void> f);
   void recoverGroup(ManagedObjectReference groupRef, String groupInstanceId, ManagedObjectReference folderRef, ManagedObjectReference poolRef, ManagedObjectReference hostRef, DiskBacking[] excludedDiskBackings, boolean sync, Boolean powerOn, RecoveryManager.RecoveryType recoveryType, Future<ManagedObjectReference> fRecoveryGroupTask);

   public static enum RecoveryType {
      disasterRecovery, testRecovery, plannedMigration;
   }
}
