/* Stand-in for the replication server's generated API (hms): ReplicaManager, written from its uses in this project. */
package com.vmware.vim.binding.hms;

import com.vmware.vim.binding.hms.fault.CannotDetermineDatastore;
import com.vmware.vim.binding.hms.fault.GroupCommittedToImage;
import com.vmware.vim.binding.hms.fault.GroupInstanceNotFoundFault;
import com.vmware.vim.binding.hms.fault.HmsMethodFault;
import com.vmware.vim.binding.hms.fault.ImageAlreadyExistsFault;
import com.vmware.vim.binding.hms.fault.ImageNotFoundFault;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;

public interface ReplicaManager extends ManagedObject {
   void getIncomingReplicationPage(ManagedObjectReference remoteSite, int start, int count, SortingSpec[] sorter, FilteringSpec filter, Future<Group.GroupPage> fGroupPage);
   void revertImage(ManagedObjectReference group, String imageId, Future<ManagedObjectReference> fDestroyTask);
   ReplicationCapabilities getReplicationCapabilities();
   void getHbrBrokerEndpoints(Future<ReplicaManager.HbrBrokerEndpoint[]> f);
   ReplicaManager.EncryptionKeyProvider[] getEncryptionKeyProviders();
   ReplicationTabularInfo.Page getIncomingReplications(int start, int count, SortingSpec[] sortingSpec, FilteringSpec filteringSpec, ManagedObjectReference site) throws HmsMethodFault;
   ReplicationTabularInfo.Page getIncomingReplicationGroups(SortingSpec[] sortingSpec, FilteringSpec filteringSpec, ManagedObjectReference[] groups) throws HmsMethodFault;
   Group.ExtendedInfo.Page getIncomingReplicationExtendedInfoPage(ManagedObjectReference site, int start, int count, SortingSpec[] sortingSpec, FilteringSpec filteringSpec) throws HmsMethodFault;
   SecondaryGroup.SecondaryExtendedInfo.Page getIncomingReplicationGroupsExtendedInfoPage(SortingSpec[] sortingSpec, FilteringSpec filteringSpec, ManagedObjectReference[] groups) throws HmsMethodFault;
   SecondaryGroup.SecondaryExtendedInfo.Page getIncomingReplicationSecondaryExtendedInfoPage(ManagedObjectReference site, int start, int count, SortingSpec[] sortingSpec, FilteringSpec filteringSpec) throws HmsMethodFault;
   Group.GroupPage getIncomingReplicationPage(ManagedObjectReference site, int start, int count, SortingSpec[] sortingSpec, FilteringSpec filteringSpec) throws HmsMethodFault;
   VirtualMachine.VmPage getVmPage(ManagedObjectReference site, int start, int count) throws HmsMethodFault;
   GroupKeyedValue[] findReplicationGroup(ManagedObjectReference site, ManagedObjectReference[] vm) throws HmsMethodFault;
   ReplicaManager.VmPairExt[] setRecoveredVms(ReplicaManager.VmPair[] vmPairs);
   CountForGroupStatus[] getIncomingReplicationsSummary(ManagedObjectReference site);
   ReplicationIssue[] getIncomingReplicationIssues(ManagedObjectReference site);
   GroupInstance[] findGroupInstances(ManagedObjectReference replicationGroup) throws HmsMethodFault;
   GroupImage getGroupImage(ManagedObjectReference replicationGroup) throws HmsMethodFault;
   ManagedObjectReference revertImage(ManagedObjectReference group, String imageId) throws ImageNotFoundFault;
   ManagedObjectReference createFailoverImage(ManagedObjectReference group, String instanceId, boolean snapshotPITImages, DatastorePath location, boolean removeExistingTestImage, boolean disableNics, boolean keepOnlyReplicatedDisks) throws ImageAlreadyExistsFault, CannotDetermineDatastore, GroupInstanceNotFoundFault;
   ManagedObjectReference createFailoverImageExtended(ReplicaManager.FailoverImageExtendedSpec spec) throws ImageAlreadyExistsFault, CannotDetermineDatastore, GroupInstanceNotFoundFault;
   ManagedObjectReference createTestBubbleImage(ManagedObjectReference group, String instanceId, boolean snapshotPITImages, DatastorePath location, boolean disableNics, boolean keepOnlyReplicatedDisks) throws ImageAlreadyExistsFault, GroupInstanceNotFoundFault;
   ManagedObjectReference commitToImage(ManagedObjectReference group, String imageId, boolean consolidateDisks) throws GroupCommittedToImage, ImageNotFoundFault;
   ManagedObjectReference createGroup(String callingHmsUuid, Group.VcReplicationSpec groupSpec, Group.IdSpec[] ids, Long initialGroupVersion, long primaryGroupVersion, String hbrTag) throws HmsMethodFault;
   GroupStats[] getStats(String[] groupIds) throws HmsMethodFault;
   ManagedObjectReference destroyAllIncomingReplications(Boolean preserveReplicaDisks);
   ManagedObjectReference balanceReplications() throws HmsMethodFault;
   ManagedObjectReference scaleOutReplications(Boolean dryRun);
   ReplicaManager.HbrBrokerEndpoint[] getHbrBrokerEndpoints() throws HmsMethodFault;
   ReplicaManager.DatastoreDetails[] getDatastoreDetails();
   void getGroupImage(ManagedObjectReference groupRef, Future<GroupImage> fImage);
   void createTestBubbleImage(ManagedObjectReference group, String groupInstanceId, boolean snapshotPITImages, DatastorePath location, boolean disableNics, boolean keepOnlyReplicatedDisks, Future<ManagedObjectReference> fCreateImage);
   void commitToImage(ManagedObjectReference groupRef, String imageId, boolean consolidateDisks, Future<ManagedObjectReference> fCommitToImageTask);
   void createFailoverImage(ManagedObjectReference group, String groupInstanceId, boolean snapshotPITImages, DatastorePath location, boolean removeExistingTestImage, boolean disableNics, boolean keepOnlyReplicatedDisks, Future<ManagedObjectReference> fCreateImage);
   void getIncomingReplicationExtendedInfoPage(ManagedObjectReference site, int start, int count, SortingSpec[] sortingSpec, FilteringSpec filteringSpec, Future<Group.ExtendedInfo.Page> f);
   void getStats(String[] groupIds, Future<GroupStats[]> f);

   public static enum Collections {
      vms;
   }

   public static class DatastoreDetails {
      public String datastore;
      public ReplicaManager.DatastoreHostInfo[] datastoreHostInfos;

      public DatastoreDetails() {
      }

      public DatastoreDetails(String datastore, ReplicaManager.DatastoreHostInfo[] datastoreHostInfos) {
         this.datastore = datastore;
         this.datastoreHostInfos = datastoreHostInfos;
      }

      public String getDatastore() {
         return datastore;
      }
      public void setDatastore(String datastore) {
         this.datastore = datastore;
      }
      public ReplicaManager.DatastoreHostInfo[] getDatastoreHostInfos() {
         return datastoreHostInfos;
      }
      public void setDatastoreHostInfos(ReplicaManager.DatastoreHostInfo[] datastoreHostInfos) {
         this.datastoreHostInfos = datastoreHostInfos;
      }
   }

   public static class DatastoreHostInfo {
      public boolean accessible;
      public boolean hasHbrsrvuw;
      public String hostId;

      public DatastoreHostInfo() {
      }

      public DatastoreHostInfo(String hostId, boolean accessible) {
         this.hostId = hostId;
         this.accessible = accessible;
      }

      public boolean isAccessible() {
         return accessible;
      }
      public void setAccessible(boolean accessible) {
         this.accessible = accessible;
      }
      public boolean isHasHbrsrvuw() {
         return hasHbrsrvuw;
      }
      public void setHasHbrsrvuw(boolean hasHbrsrvuw) {
         this.hasHbrsrvuw = hasHbrsrvuw;
      }
      public String getHostId() {
         return hostId;
      }
      public void setHostId(String hostId) {
         this.hostId = hostId;
      }
   }

   public static class EncryptionKeyProvider {
      public String keyProviderId;
      public String keyProviderType;

      public String getKeyProviderId() {
         return keyProviderId;
      }
      public void setKeyProviderId(String keyProviderId) {
         this.keyProviderId = keyProviderId;
      }
      public String getKeyProviderType() {
         return keyProviderType;
      }
      public void setKeyProviderType(String keyProviderType) {
         this.keyProviderType = keyProviderType;
      }
   }

   public static class FailoverImageExtendedSpec {
      public boolean disableNics;
      public ManagedObjectReference group;
      public String instanceId;
      public boolean keepOnlyReplicatedDisks;
      public DatastorePath location;
      public boolean optimizeReprotect;
      public boolean removeExistingTestImage;
      public boolean snapshotPITImages;

      public boolean isDisableNics() {
         return disableNics;
      }
      public void setDisableNics(boolean disableNics) {
         this.disableNics = disableNics;
      }
      public ManagedObjectReference getGroup() {
         return group;
      }
      public void setGroup(ManagedObjectReference group) {
         this.group = group;
      }
      public String getInstanceId() {
         return instanceId;
      }
      public void setInstanceId(String instanceId) {
         this.instanceId = instanceId;
      }
      public boolean isKeepOnlyReplicatedDisks() {
         return keepOnlyReplicatedDisks;
      }
      public void setKeepOnlyReplicatedDisks(boolean keepOnlyReplicatedDisks) {
         this.keepOnlyReplicatedDisks = keepOnlyReplicatedDisks;
      }
      public DatastorePath getLocation() {
         return location;
      }
      public void setLocation(DatastorePath location) {
         this.location = location;
      }
      public boolean isOptimizeReprotect() {
         return optimizeReprotect;
      }
      public void setOptimizeReprotect(boolean optimizeReprotect) {
         this.optimizeReprotect = optimizeReprotect;
      }
      public boolean isRemoveExistingTestImage() {
         return removeExistingTestImage;
      }
      public void setRemoveExistingTestImage(boolean removeExistingTestImage) {
         this.removeExistingTestImage = removeExistingTestImage;
      }
      public boolean isSnapshotPITImages() {
         return snapshotPITImages;
      }
      public void setSnapshotPITImages(boolean snapshotPITImages) {
         this.snapshotPITImages = snapshotPITImages;
      }
   }

   public static class HbrBrokerEndpoint {
      public String certificate;
      public int encryptedLwdPort;
      public String ipAddress;
      public Integer lwdPort;

      public HbrBrokerEndpoint() {
      }

      public HbrBrokerEndpoint(String ipAddress, Integer lwdPort, int encryptedLwdPort, String certificate) {
         this.ipAddress = ipAddress;
         this.lwdPort = lwdPort;
         this.encryptedLwdPort = encryptedLwdPort;
         this.certificate = certificate;
      }

      public String getCertificate() {
         return certificate;
      }
      public void setCertificate(String certificate) {
         this.certificate = certificate;
      }
      public int getEncryptedLwdPort() {
         return encryptedLwdPort;
      }
      public void setEncryptedLwdPort(int encryptedLwdPort) {
         this.encryptedLwdPort = encryptedLwdPort;
      }
      public String getIpAddress() {
         return ipAddress;
      }
      public void setIpAddress(String ipAddress) {
         this.ipAddress = ipAddress;
      }
      public Integer getLwdPort() {
         return lwdPort;
      }
      public void setLwdPort(Integer lwdPort) {
         this.lwdPort = lwdPort;
      }
   }

   public static class ScaleOutReplicationsResult {
      public int failureCount;
      public int noCapabilitiesCount;
      public int noScaleOutModeSupportCount;
      public int noSuitableHbrsrvuwCount;
      public int successCount;
      public int totalCount;

      public ScaleOutReplicationsResult() {
      }

      public ScaleOutReplicationsResult(int totalCount, int successCount, int failureCount, int noCapabilitiesCount, int noScaleOutModeSupportCount, int noSuitableHbrsrvuwCount) {
         this.totalCount = totalCount;
         this.successCount = successCount;
         this.failureCount = failureCount;
         this.noCapabilitiesCount = noCapabilitiesCount;
         this.noScaleOutModeSupportCount = noScaleOutModeSupportCount;
         this.noSuitableHbrsrvuwCount = noSuitableHbrsrvuwCount;
      }

      public int getFailureCount() {
         return failureCount;
      }
      public void setFailureCount(int failureCount) {
         this.failureCount = failureCount;
      }
      public int getNoCapabilitiesCount() {
         return noCapabilitiesCount;
      }
      public void setNoCapabilitiesCount(int noCapabilitiesCount) {
         this.noCapabilitiesCount = noCapabilitiesCount;
      }
      public int getNoScaleOutModeSupportCount() {
         return noScaleOutModeSupportCount;
      }
      public void setNoScaleOutModeSupportCount(int noScaleOutModeSupportCount) {
         this.noScaleOutModeSupportCount = noScaleOutModeSupportCount;
      }
      public int getNoSuitableHbrsrvuwCount() {
         return noSuitableHbrsrvuwCount;
      }
      public void setNoSuitableHbrsrvuwCount(int noSuitableHbrsrvuwCount) {
         this.noSuitableHbrsrvuwCount = noSuitableHbrsrvuwCount;
      }
      public int getSuccessCount() {
         return successCount;
      }
      public void setSuccessCount(int successCount) {
         this.successCount = successCount;
      }
      public int getTotalCount() {
         return totalCount;
      }
      public void setTotalCount(int totalCount) {
         this.totalCount = totalCount;
      }
   }

   public static class VmPair {
      public ManagedObjectReference recoveredVm;
      public ManagedObjectReference sourceVm;

      public ManagedObjectReference getRecoveredVm() {
         return recoveredVm;
      }
      public void setRecoveredVm(ManagedObjectReference recoveredVm) {
         this.recoveredVm = recoveredVm;
      }
      public ManagedObjectReference getSourceVm() {
         return sourceVm;
      }
      public void setSourceVm(ManagedObjectReference sourceVm) {
         this.sourceVm = sourceVm;
      }
   }

   public static class VmPairExt {
      public HmsMethodFault fault;
      public ManagedObjectReference recoveredVm;
      public ManagedObjectReference sourceVm;

      public HmsMethodFault getFault() {
         return fault;
      }
      public void setFault(HmsMethodFault fault) {
         this.fault = fault;
      }
      public ManagedObjectReference getRecoveredVm() {
         return recoveredVm;
      }
      public void setRecoveredVm(ManagedObjectReference recoveredVm) {
         this.recoveredVm = recoveredVm;
      }
      public ManagedObjectReference getSourceVm() {
         return sourceVm;
      }
      public void setSourceVm(ManagedObjectReference sourceVm) {
         this.sourceVm = sourceVm;
      }
   }
}
