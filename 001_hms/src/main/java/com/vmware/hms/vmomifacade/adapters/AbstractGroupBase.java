/*
 * Base for group managed objects backed by a GroupEntity subtype through PersistentManagedObject.
 * Every Group operation here throws the unchecked NotImplemented fault, and so do several internal
 * and extended variants. A subclass therefore overrides only what it serves, and any other call
 * reaches the client as that fault rather than as null or default data.
 */
package com.vmware.hms.vmomifacade.adapters;

import com.vmware.hms.PersistentManagedObject;
import com.vmware.hms.db.entities.GroupEntity;
import com.vmware.vim.binding.hms.Group;
import com.vmware.vim.binding.hms.GroupStats;
import com.vmware.vim.binding.hms.ReplicationTabularInfo;
import com.vmware.vim.binding.hms.fault.GroupCommittedToImage;
import com.vmware.vim.binding.hms.fault.GroupNotRecovered;
import com.vmware.vim.binding.hms.fault.HmsMethodFault;
import com.vmware.vim.binding.hms.fault.InaccessibleDatastoreFault;
import com.vmware.vim.binding.hms.fault.InvalidTargetDiskUuid;
import com.vmware.vim.binding.hms.fault.InvalidVmPowerState;
import com.vmware.vim.binding.hms.fault.RecoveredDiskNotFound;
import com.vmware.vim.binding.hms.fault.SyncOngoingFault;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.NotImplemented;

public abstract class AbstractGroupBase<T extends GroupEntity> extends PersistentManagedObject<T>
      implements Group {

   protected AbstractGroupBase(Class<T> type, String groupMoid) {
      // The entity class T goes to the persistent base, but the VMODL type name is always Group's,
      // whatever subtype T is.
      super(type, getVmodlTypeName(Group.class), groupMoid);
   }

   @Override
   public Info getInfo() {
      // Throws instead of returning; the same holds for every accessor below, so no method here
      // ever yields a value.
      throw new NotImplemented();
   }

   public ExtendedInfo getExtendedInfo() {
      throw new NotImplemented();
   }

   public ReplicationTabularInfo getTabularInfo() {
      throw new NotImplemented();
   }

   @Override
   public ManagedObjectReference[] getVms() {
      throw new NotImplemented();
   }

   public Exception getLastGroupError() {
      throw new NotImplemented();
   }

   @Override
   public GroupStats getGroupStats() {
      throw new NotImplemented();
   }

   @Override
   public boolean isPaused() {
      throw new NotImplemented();
   }

   public Info getInfoInternal() {
      throw new NotImplemented();
   }

   @Override
   public VersionedStatus remoteSetConfigurationState(
         VersionedConfigurationState configurationState, Exception configurationError)
         throws HmsMethodFault {
      // Neither argument is examined, and nothing is recorded before the throw.
      throw new NotImplemented();
   }

   public ManagedObjectReference[] getVmsInternal() {
      throw new NotImplemented();
   }

   /**
    * Like the other state-changing operations, this creates nothing and returns no reference; the
    * fault is thrown before any work.
    */
   public ManagedObjectReference pause() throws HmsMethodFault {
      throw new NotImplemented();
   }

   @Override
   public VersionedStatus pauseRpoViolationReporting() throws HmsMethodFault {
      throw new NotImplemented();
   }

   public ManagedObjectReference resume() throws HmsMethodFault {
      throw new NotImplemented();
   }

   @Override
   public VersionedStatus resumeRpoViolationReporting() throws HmsMethodFault {
      throw new NotImplemented();
   }

   public ManagedObjectReference fullSync() throws HmsMethodFault {
      throw new NotImplemented();
   }

   public ManagedObjectReference unconfigure(Boolean preserveReplicaDisks) throws HmsMethodFault {
      throw new NotImplemented();
   }

   @Override
   public ManagedObjectReference destroy(Boolean preserveReplicaDisks) throws HmsMethodFault {
      throw new NotImplemented();
   }

   public ManagedObjectReference reconfigure(Spec spec) throws HmsMethodFault {
      throw new NotImplemented();
   }

   @Override
   public ManagedObjectReference remoteReconfigure(Spec spec, IdSpec[] ids)
         throws HmsMethodFault {
      throw new NotImplemented();
   }

   public Exception getLastGroupErrorInternal() {
      throw new NotImplemented();
   }

   /**
    * GroupCommittedToImage, SyncOngoingFault and InvalidVmPowerState are only declared; this body
    * throws NotImplemented and nothing else.
    */
   public ManagedObjectReference onlineSync() throws GroupCommittedToImage,
   SyncOngoingFault, InvalidVmPowerState, HmsMethodFault {
      throw new NotImplemented();
   }

   public ManagedObjectReference offlineSync(Boolean optimizeReprotect) throws SyncOngoingFault,
         InvalidVmPowerState, HmsMethodFault {
      throw new NotImplemented();
   }

   public ManagedObjectReference moveTo(ManagedObjectReference newHbrServer) throws HmsMethodFault {
      throw new NotImplemented();
   }

   public ManagedObjectReference reverseConfigureReplication(
         VmPair[] vms, Boolean removeSnapshots, Boolean unregisterOriginalVm)
         throws GroupNotRecovered, RecoveredDiskNotFound, InaccessibleDatastoreFault,
         InvalidTargetDiskUuid, HmsMethodFault {
      // None of the declared recovery faults can come from this body; the arguments are ignored.
      throw new NotImplemented();
   }

   public ManagedObjectReference remoteMoveTo(
         ManagedObjectReference newHbrServer, String primaryTaskId) throws HmsMethodFault {
      throw new NotImplemented();
   }

   @Override
   public ProgressInfoKeyedValue[] getProgress() throws HmsMethodFault {
      throw new NotImplemented();
   }

   public GroupStats getGroupStatsInternal() throws HmsMethodFault {
      throw new NotImplemented();
   }

   public Spec currentSpec() {
      throw new NotImplemented();
   }

   @Override
   public ManagedObjectReference prepareReverseReplication(boolean deleteSnapshots) {
      throw new NotImplemented();
   }

   @Override
   public ReverseReplicationInfo getReverseReplicationInfo() {
      throw new NotImplemented();
   }

   @Override
   public ManagedObjectReference postReverseReplicationCleanup(boolean unregisterVm) {
      throw new NotImplemented();
   }

   @Override
   public long getNextInstanceSequenceNumber() {
      // There is no default sequence; code that needs instance numbers gets the fault until this
      // is overridden.
      throw new NotImplemented();
   }

   @Override
   public void setDataSetsEnabled(boolean dataSetsEnabled) throws HmsMethodFault {
      // Even this setter throws, so writes also need an override.
      throw new NotImplemented();
   }
}
