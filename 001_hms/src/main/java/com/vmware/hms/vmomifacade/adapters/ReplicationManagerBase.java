/*
 * Supplies the replication-manager managed object, which handles the outgoing side of replication:
 * paged views of outgoing groups and VMs, group info lookups, configuring replication, detaching
 * source VMs, capability queries and destroying all outgoing replications. Every
 * ReplicationManager operation defaults to throwing the unchecked NotImplemented fault. A subclass
 * passes the context to the constructor and overrides only the calls it serves.
 */
package com.vmware.hms.vmomifacade.adapters;

import com.vmware.hms.ManagedObjectContext;
import com.vmware.hms.ManagedObjectWithContext;
import com.vmware.hms.NotInitializedException;
import com.vmware.vim.binding.hms.CountForGroupStatus;
import com.vmware.vim.binding.hms.FilteringSpec;
import com.vmware.vim.binding.hms.Group;
import com.vmware.vim.binding.hms.GroupExtendedInfoKeyedValue;
import com.vmware.vim.binding.hms.GroupInfoKeyedValue;
import com.vmware.vim.binding.hms.GroupKeyedValue;
import com.vmware.vim.binding.hms.GroupOperationError;
import com.vmware.vim.binding.hms.PrimaryGroup;
import com.vmware.vim.binding.hms.ReplicationIssue;
import com.vmware.vim.binding.hms.ReplicationManager;
import com.vmware.vim.binding.hms.ReplicationTabularInfo;
import com.vmware.vim.binding.hms.SortingSpec;
import com.vmware.vim.binding.hms.VirtualMachine;
import com.vmware.vim.binding.hms.VmReplicationCapabilityKeyedValue;
import com.vmware.vim.binding.hms.fault.HmsMethodFault;
import com.vmware.vim.binding.hms.fault.InaccessibleDatastoreFault;
import com.vmware.vim.binding.hms.fault.InsufficientLicensesFault;
import com.vmware.vim.binding.hms.fault.InvalidTargetDiskUuid;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.NotImplemented;

public abstract class ReplicationManagerBase extends ManagedObjectWithContext implements ReplicationManager {
   protected ReplicationManagerBase(ManagedObjectContext moContext) throws NotInitializedException {
      // Fixes the identity as the ReplicationManager VMODL type name with the literal id
      // "replication-manager".
      super(getVmodlTypeName(ReplicationManager.class), "replication-manager", moContext);
   }

   @Override
   public Group.GroupPage getOutgoingReplicationPage(ManagedObjectReference site,
         int start, int count, SortingSpec[] sortingSpec, FilteringSpec filteringSpec)
         throws HmsMethodFault {
      // The start/count window is not validated in the default. An override must handle
      // out-of-range values itself.
      throw new NotImplemented();
   }

   @Override
   public VirtualMachine.VmPage getVmPage(ManagedObjectReference site,
         int start, int count) throws HmsMethodFault {
      throw new NotImplemented();
   }

   @Override
   public ReplicationManager.VmInfoPage getVmInfoPage(
         ManagedObjectReference site, int start, int count) throws HmsMethodFault {
      throw new NotImplemented();
   }

   /**
    * Unlike ReplicaManagerBase.findReplicationGroup, no site is passed, so an override must
    * resolve the VMs without a site scope.
    */
   @Override
   public GroupKeyedValue[] findReplicationGroup(ManagedObjectReference[] vm)
         throws HmsMethodFault {
      throw new NotImplemented();
   }

   /**
    * The result type is keyed, so an override can pair each requested group with its info.
    * Duplicate or unknown references are the override's to handle.
    */
   @Override
   public GroupInfoKeyedValue[] getGroupInfo(ManagedObjectReference[] groups)
         throws HmsMethodFault {
      throw new NotImplemented();
   }

   @Override
   public GroupExtendedInfoKeyedValue[] getExtendedGroupInfo(ManagedObjectReference[] groups)
         throws HmsMethodFault {
      throw new NotImplemented();
   }

   @Override
   public CountForGroupStatus[] getOutgoingReplicationsSummary(ManagedObjectReference site) {
      throw new NotImplemented();
   }

   @Override
   public ReplicationIssue[] getOutgoingReplicationIssues(ManagedObjectReference site) {
      throw new NotImplemented();
   }

   @Override
   public ReplicationTabularInfo.Page getOutgoingReplications(
         int start, int count, SortingSpec[] sortingSpec, FilteringSpec filteringSpec,
         ManagedObjectReference site) throws HmsMethodFault {
      throw new NotImplemented();
   }

   @Override
   public ReplicationTabularInfo.Page getOutgoingReplicationGroups(
         SortingSpec[] sortingSpec, FilteringSpec filteringSpec,
         ManagedObjectReference[] groups) throws HmsMethodFault {
      throw new NotImplemented();
   }

   /**
    * These outgoing extended-info pages take no FilteringSpec, unlike their incoming counterparts.
    * An override can only sort, not filter.
    */
   @Override
   public Group.ExtendedInfo.Page getOutgoingReplicationExtendedInfoPage(ManagedObjectReference site,
      int start, int count, SortingSpec[] sortingSpec) throws HmsMethodFault {
      throw new NotImplemented();
   }

   @Override
   public PrimaryGroup.PrimaryExtendedInfo.Page getOutgoingReplicationGroupsExtendedInfoPage(
         SortingSpec[] sortingSpec, ManagedObjectReference[] groups) throws HmsMethodFault {
      throw new NotImplemented();
   }

   @Override
   public PrimaryGroup.PrimaryExtendedInfo.Page getOutgoingReplicationPrimaryExtendedInfoPage(
         ManagedObjectReference site, int start, int count, SortingSpec[] sortingSpec)
         throws HmsMethodFault {
      throw new NotImplemented();
   }

   /**
    * An override may declare only the four listed checked faults. licensingEntityId reaches the
    * override unchanged, since the default never reads it.
    */
   @Override
   public ManagedObjectReference configureReplication(ManagedObjectReference site, Group.VcReplicationSpec groupSpec, String licensingEntityId)
         throws InsufficientLicensesFault, InaccessibleDatastoreFault, InvalidTargetDiskUuid, HmsMethodFault {
      throw new NotImplemented();
   }

   /**
    * Per-group failures are returned as GroupOperationError entries rather than thrown. There is
    * no throws clause for checked faults.
    */
   @Override
   public GroupOperationError[] detachSourceVms(ManagedObjectReference[] replicationGroups) {
      throw new NotImplemented();
   }

   /**
    * There is no throws clause, so an override reports failures only through unchecked faults or
    * in the returned keyed values.
    */
   @Override
   public VmReplicationCapabilityKeyedValue[] queryReplicationCapabilities(
      ManagedObjectReference[] vms) {
      throw new NotImplemented();
   }

   @Override
   public ManagedObjectReference destroyAllOutgoingReplications() {
      throw new NotImplemented();
   }
}
