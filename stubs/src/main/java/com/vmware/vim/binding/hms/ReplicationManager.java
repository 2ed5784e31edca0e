/* Stand-in for the replication server's generated API (hms): ReplicationManager, written from its uses in this project. */
package com.vmware.vim.binding.hms;

import com.vmware.vim.binding.hms.fault.HmsMethodFault;
import com.vmware.vim.binding.hms.fault.InaccessibleDatastoreFault;
import com.vmware.vim.binding.hms.fault.InsufficientLicensesFault;
import com.vmware.vim.binding.hms.fault.InvalidTargetDiskUuid;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;

public interface ReplicationManager extends ManagedObject {
   void configureReplication(ManagedObjectReference remoteSite, Group.VcReplicationSpec configSpec, String licensingEntityId, Future<ManagedObjectReference> fTask);
   void findReplicationGroup(ManagedObjectReference[] vm, Future<GroupKeyedValue[]> fGroup);
   void getOutgoingReplicationsSummary(ManagedObjectReference site, Future<CountForGroupStatus[]> fSummary);
   void getOutgoingReplicationIssues(ManagedObjectReference site, Future<ReplicationIssue[]> fIssues);
   void getOutgoingReplications(int start, int count, SortingSpec[] sorters, FilteringSpec filter, ManagedObjectReference site, Future<ReplicationTabularInfo.Page> f);
   void getOutgoingReplicationGroups(SortingSpec[] sorters, FilteringSpec filter, ManagedObjectReference[] groups, Future<ReplicationTabularInfo.Page> f);
   void getOutgoingReplicationExtendedInfoPage(ManagedObjectReference site, int start, int count, SortingSpec[] sorters, Future<Group.ExtendedInfo.Page> f);
   void getOutgoingReplicationPrimaryExtendedInfoPage(ManagedObjectReference site, int start, int count, SortingSpec[] sorters, Future<PrimaryGroup.PrimaryExtendedInfo.Page> _f);
   void getOutgoingReplicationGroupsExtendedInfoPage(SortingSpec[] sorters, ManagedObjectReference[] groups, Future<PrimaryGroup.PrimaryExtendedInfo.Page> _f);
   void getOutgoingReplicationPage(ManagedObjectReference remoteSite, int start, int count, SortingSpec[] sorter, FilteringSpec filter, Future<Group.GroupPage> fGroupPage);
   void getVmPage(ManagedObjectReference remoteSite, int start, int count, Future<VirtualMachine.VmPage> fVmPage);
   void getVmInfoPage(ManagedObjectReference remoteSite, int start, int count, Future<ReplicationManager.VmInfoPage> fVmPage);
   void detachSourceVms(ManagedObjectReference[] groupRefs, Future<GroupOperationError[]> f);
   void queryReplicationCapabilities(ManagedObjectReference[] vms, Future<VmReplicationCapabilityKeyedValue[]> f);
   void destroyAllOutgoingReplications(Future<ManagedObjectReference> fTask);
   Group.GroupPage getOutgoingReplicationPage(ManagedObjectReference site, int start, int count, SortingSpec[] sortingSpec, FilteringSpec filteringSpec) throws HmsMethodFault;
   VirtualMachine.VmPage getVmPage(ManagedObjectReference site, int start, int count) throws HmsMethodFault;
   ReplicationManager.VmInfoPage getVmInfoPage(ManagedObjectReference site, int start, int count) throws HmsMethodFault;
   GroupKeyedValue[] findReplicationGroup(ManagedObjectReference[] vm) throws HmsMethodFault;
   GroupInfoKeyedValue[] getGroupInfo(ManagedObjectReference[] groups) throws HmsMethodFault;
   GroupExtendedInfoKeyedValue[] getExtendedGroupInfo(ManagedObjectReference[] groups) throws HmsMethodFault;
   CountForGroupStatus[] getOutgoingReplicationsSummary(ManagedObjectReference site);
   ReplicationIssue[] getOutgoingReplicationIssues(ManagedObjectReference site);
   ReplicationTabularInfo.Page getOutgoingReplications(int start, int count, SortingSpec[] sortingSpec, FilteringSpec filteringSpec, ManagedObjectReference site) throws HmsMethodFault;
   ReplicationTabularInfo.Page getOutgoingReplicationGroups(SortingSpec[] sortingSpec, FilteringSpec filteringSpec, ManagedObjectReference[] groups) throws HmsMethodFault;
   Group.ExtendedInfo.Page getOutgoingReplicationExtendedInfoPage(ManagedObjectReference site, int start, int count, SortingSpec[] sortingSpec) throws HmsMethodFault;
   PrimaryGroup.PrimaryExtendedInfo.Page getOutgoingReplicationGroupsExtendedInfoPage(SortingSpec[] sortingSpec, ManagedObjectReference[] groups) throws HmsMethodFault;
   PrimaryGroup.PrimaryExtendedInfo.Page getOutgoingReplicationPrimaryExtendedInfoPage(ManagedObjectReference site, int start, int count, SortingSpec[] sortingSpec) throws HmsMethodFault;
   ManagedObjectReference configureReplication(ManagedObjectReference site, Group.VcReplicationSpec groupSpec, String licensingEntityId) throws InsufficientLicensesFault, InaccessibleDatastoreFault, InvalidTargetDiskUuid, HmsMethodFault;
   GroupOperationError[] detachSourceVms(ManagedObjectReference[] replicationGroups);
   VmReplicationCapabilityKeyedValue[] queryReplicationCapabilities(ManagedObjectReference[] vms);
   ManagedObjectReference destroyAllOutgoingReplications();
   void getGroupInfo(ManagedObjectReference[] group, Future<GroupInfoKeyedValue[]> fInfo);
   void getExtendedGroupInfo(ManagedObjectReference[] group, Future<GroupExtendedInfoKeyedValue[]> f);

   public static enum Collections {
      outgoingReplications, vms;
   }

   public static class VmInfoPage {
      public int requestedCount;
      public int startPosition;
      public int totalCount;
      public VirtualMachine.Info[] vms;

      public int getRequestedCount() {
         return requestedCount;
      }
      public void setRequestedCount(int requestedCount) {
         this.requestedCount = requestedCount;
      }
      public int getStartPosition() {
         return startPosition;
      }
      public void setStartPosition(int startPosition) {
         this.startPosition = startPosition;
      }
      public int getTotalCount() {
         return totalCount;
      }
      public void setTotalCount(int totalCount) {
         this.totalCount = totalCount;
      }
      public VirtualMachine.Info[] getVms() {
         return vms;
      }
      public void setVms(VirtualMachine.Info[] vms) {
         this.vms = vms;
      }
   }
}
