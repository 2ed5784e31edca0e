/*
 * Supplies the replica-manager managed object, which handles the incoming side of replication:
 * paged views of incoming groups and VMs, replica images, group creation and datastore and broker
 * queries. Every ReplicaManager operation defaults to throwing the unchecked NotImplemented fault.
 * A subclass supplies the context and overrides what it supports. FailoverImageExtendedSpec,
 * HbrBrokerEndpoint and DatastoreDetails are used without imports because they resolve as member
 * types inherited from ReplicaManager.
 */
package com.vmware.hms.vmomifacade.adapters;

import com.vmware.hms.ManagedObjectContext;
import com.vmware.hms.ManagedObjectWithContext;
import com.vmware.hms.NotInitializedException;
import com.vmware.vim.binding.hms.CountForGroupStatus;
import com.vmware.vim.binding.hms.DatastorePath;
import com.vmware.vim.binding.hms.FilteringSpec;
import com.vmware.vim.binding.hms.Group;
import com.vmware.vim.binding.hms.GroupImage;
import com.vmware.vim.binding.hms.GroupInstance;
import com.vmware.vim.binding.hms.GroupKeyedValue;
import com.vmware.vim.binding.hms.GroupStats;
import com.vmware.vim.binding.hms.ReplicaManager;
import com.vmware.vim.binding.hms.ReplicationIssue;
import com.vmware.vim.binding.hms.ReplicationTabularInfo;
import com.vmware.vim.binding.hms.SecondaryGroup;
import com.vmware.vim.binding.hms.SortingSpec;
import com.vmware.vim.binding.hms.VirtualMachine;
import com.vmware.vim.binding.hms.fault.CannotDetermineDatastore;
import com.vmware.vim.binding.hms.fault.GroupCommittedToImage;
import com.vmware.vim.binding.hms.fault.GroupInstanceNotFoundFault;
import com.vmware.vim.binding.hms.fault.HmsMethodFault;
import com.vmware.vim.binding.hms.fault.ImageAlreadyExistsFault;
import com.vmware.vim.binding.hms.fault.ImageNotFoundFault;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.NotImplemented;

public abstract class ReplicaManagerBase extends ManagedObjectWithContext implements ReplicaManager {
   protected ReplicaManagerBase(ManagedObjectContext moContext) throws NotInitializedException {
      // Fixes the identity as the ReplicaManager VMODL type name with the literal id
      // "replica-manager". All subclasses therefore share one moid.
      super(getVmodlTypeName(ReplicaManager.class), "replica-manager", moContext);
   }

   @Override
   public ReplicationTabularInfo.Page getIncomingReplications(int start, int count,
         SortingSpec[] sortingSpec, FilteringSpec filteringSpec,
         ManagedObjectReference site) throws HmsMethodFault {
      // start and count are not checked by the default, which throws first. An override must
      // reject negative or oversized ranges itself.
      throw new NotImplemented();
   }

   @Override
   public ReplicationTabularInfo.Page getIncomingReplicationGroups(SortingSpec[] sortingSpec,
         FilteringSpec filteringSpec, ManagedObjectReference[] groups) throws HmsMethodFault {
      throw new NotImplemented();
   }

   @Override
   public Group.ExtendedInfo.Page getIncomingReplicationExtendedInfoPage(ManagedObjectReference site,
      int start, int count, SortingSpec[] sortingSpec, FilteringSpec filteringSpec)
      throws HmsMethodFault {
      throw new NotImplemented();
   }

   @Override
   public SecondaryGroup.SecondaryExtendedInfo.Page getIncomingReplicationGroupsExtendedInfoPage(SortingSpec[] sortingSpec,
         FilteringSpec filteringSpec, ManagedObjectReference[] groups) throws HmsMethodFault {
      throw new NotImplemented();
   }

   @Override
   public SecondaryGroup.SecondaryExtendedInfo.Page getIncomingReplicationSecondaryExtendedInfoPage(ManagedObjectReference site,
         int start, int count, SortingSpec[] sortingSpec, FilteringSpec filteringSpec)
         throws HmsMethodFault {
      throw new NotImplemented();
   }

   @Override
   public Group.GroupPage getIncomingReplicationPage(ManagedObjectReference site,
         int start, int count, SortingSpec[] sortingSpec, FilteringSpec filteringSpec)
         throws HmsMethodFault {
      throw new NotImplemented();
   }

   /**
    * The signature matches ReplicationManagerBase.getVmPage, but this object is the incoming side.
    * The two must not be confused when overriding.
    */
   @Override
   public VirtualMachine.VmPage getVmPage(ManagedObjectReference site, int start, int count) throws HmsMethodFault {
      throw new NotImplemented();
   }

   /**
    * The site argument scopes the lookup here. The outgoing counterpart in ReplicationManagerBase
    * takes only the VM array.
    */
   @Override
   public GroupKeyedValue[] findReplicationGroup(ManagedObjectReference site,
         ManagedObjectReference[] vm) throws HmsMethodFault {
      throw new NotImplemented();
   }

   @Override
   public ReplicaManager.VmPairExt[] setRecoveredVms(ReplicaManager.VmPair[] vmPairs) {
      throw new NotImplemented();
   }

   @Override
   public CountForGroupStatus[] getIncomingReplicationsSummary(ManagedObjectReference site) {
      throw new NotImplemented();
   }

   @Override
   public ReplicationIssue[] getIncomingReplicationIssues(ManagedObjectReference site) {
      throw new NotImplemented();
   }

   @Override
   public GroupInstance[] findGroupInstances(ManagedObjectReference replicationGroup) throws HmsMethodFault {
      throw new NotImplemented();
   }

   @Override
   public GroupImage getGroupImage(ManagedObjectReference replicationGroup) throws HmsMethodFault {
      throw new NotImplemented();
   }

   /**
    * ImageNotFoundFault is the only checked fault an override of revertImage may declare.
    */
   @Override
   public ManagedObjectReference revertImage(ManagedObjectReference group, String imageId) throws ImageNotFoundFault {
      throw new NotImplemented();
   }

   @Override
   public ManagedObjectReference createFailoverImage(
         ManagedObjectReference group, String instanceId, boolean snapshotPITImages,
         DatastorePath location, boolean removeExistingTestImage, boolean disableNics, boolean keepOnlyReplicatedDisks)
         throws ImageAlreadyExistsFault, CannotDetermineDatastore, GroupInstanceNotFoundFault {
      throw new NotImplemented();
   }

   /**
    * This carries the same declared faults as createFailoverImage. An override of the spec-based
    * form can therefore report the same three failures.
    */
   @Override
   public ManagedObjectReference createFailoverImageExtended(FailoverImageExtendedSpec spec)
         throws ImageAlreadyExistsFault, CannotDetermineDatastore, GroupInstanceNotFoundFault {
         throw new NotImplemented();
   }

   /**
    * Unlike createFailoverImage, this has no removeExistingTestImage flag and cannot declare
    * CannotDetermineDatastore.
    */
   @Override
   public ManagedObjectReference createTestBubbleImage(
         ManagedObjectReference group, String instanceId, boolean snapshotPITImages,
         DatastorePath location, boolean disableNics, boolean keepOnlyReplicatedDisks)
         throws ImageAlreadyExistsFault, GroupInstanceNotFoundFault {
      throw new NotImplemented();
   }

   @Override
   public ManagedObjectReference commitToImage(ManagedObjectReference group, String imageId, boolean consolidateDisks)
         throws GroupCommittedToImage, ImageNotFoundFault {
      throw new NotImplemented();
   }

   /**
    * initialGroupVersion is a nullable Long while primaryGroupVersion is a primitive long. An
    * override must treat a null initial version as absent, and always receives a primary version.
    */
   @Override
   public ManagedObjectReference createGroup(String callingHmsUuid,
         Group.VcReplicationSpec groupSpec, Group.IdSpec[] ids,
         Long initialGroupVersion, long primaryGroupVersion, String hbrTag) throws HmsMethodFault {
      throw new NotImplemented();
   }

   @Override
   public GroupStats[] getStats(String[] groupIds) throws HmsMethodFault {
      throw new NotImplemented();
   }

   /**
    * preserveReplicaDisks is a nullable Boolean, so an override must pick a behaviour for null as
    * well as true and false.
    */
   @Override
   public ManagedObjectReference destroyAllIncomingReplications(Boolean preserveReplicaDisks) {
      throw new NotImplemented();
   }

   @Override
   public ManagedObjectReference balanceReplications() throws HmsMethodFault {
      throw new NotImplemented();
   }

   /**
    * The return type is the member type HbrBrokerEndpoint inherited from ReplicaManager. Moving
    * this method outside such a class would need the qualified name.
    */
   @Override
   public HbrBrokerEndpoint[] getHbrBrokerEndpoints() throws HmsMethodFault {
      throw new NotImplemented();
   }

   @Override
   public DatastoreDetails[] getDatastoreDetails() {
      throw new NotImplemented();
   }
}
