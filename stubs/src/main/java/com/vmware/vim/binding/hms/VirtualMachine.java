/* Stand-in for the replication server's generated API (hms): VirtualMachine, written from its uses in this project. */
package com.vmware.vim.binding.hms;

import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;

/**
 * Declares a replicated VM's queries; four of them also come in a Future-taking form. The nested
 * classes hold disk space, NIC mapping, VM info, paging and spec data. VcReplicationVmInfo adds
 * location, disk and group details to Info. VcReplicationVmSpec extends VmSpec, and its
 * eight-argument constructor also fills the inherited vm field. No implementation stands behind
 * the interface methods here.
 */
public interface VirtualMachine extends ManagedObject {
   VirtualMachine.DiskSpaceRequirementInfo[] getDisksSpaceRequirementInfo();
   void getDisksSpaceRequirementInfo(Future<VirtualMachine.DiskSpaceRequirementInfo[]> f);
   VirtualMachine.NicNetworkInfo[] getSourceNicNetworkInfo();
   void getSourceNicNetworkInfo(Future<VirtualMachine.NicNetworkInfo[]> f);
   DatastorePath getConfigFileLocation();
   Disk[] getIncludedDisks();
   int[] getExcludedDisks();
   ManagedObjectReference getVm();
   void getInfo(Future<VirtualMachine.Info> _completion);
   void getTargetNicNetworkInfo(Future<VirtualMachine.NicNetworkInfo[]> f);
   VirtualMachine.Info getInfo();
   VirtualMachine.Info getInfoInternal();
   VirtualMachine.NicNetworkInfo[] getTargetNicNetworkInfo();

   public static class DiskSpaceRequirementInfo {
      public String datastoreMoId;
      public int deviceKey;
      public long spaceRequirement;
      public String uuid;

      public String getDatastoreMoId() {
         return datastoreMoId;
      }
      public void setDatastoreMoId(String datastoreMoId) {
         this.datastoreMoId = datastoreMoId;
      }
      public int getDeviceKey() {
         return deviceKey;
      }
      public void setDeviceKey(int deviceKey) {
         this.deviceKey = deviceKey;
      }
      public long getSpaceRequirement() {
         return spaceRequirement;
      }
      public void setSpaceRequirement(long spaceRequirement) {
         this.spaceRequirement = spaceRequirement;
      }
      public String getUuid() {
         return uuid;
      }
      public void setUuid(String uuid) {
         this.uuid = uuid;
      }
   }

   public static class Info {
      public String destinationSiteUuid;
      public String sourceSiteUuid;
      public ManagedObjectReference vm;

      public String getDestinationSiteUuid() {
         return destinationSiteUuid;
      }
      public void setDestinationSiteUuid(String destinationSiteUuid) {
         this.destinationSiteUuid = destinationSiteUuid;
      }
      public String getSourceSiteUuid() {
         return sourceSiteUuid;
      }
      public void setSourceSiteUuid(String sourceSiteUuid) {
         this.sourceSiteUuid = sourceSiteUuid;
      }
      public ManagedObjectReference getVm() {
         return vm;
      }
      public void setVm(ManagedObjectReference vm) {
         this.vm = vm;
      }
   }

   public static class NicNetworkInfo {
      public boolean hasMapping;
      public String macAddress;
      public String networkId;
      public String networkName;
      public String parentNetworkId;
      public String recoveryNetworkId;
      public String testRecoveryNetworkId;

      public boolean isHasMapping() {
         return hasMapping;
      }
      public void setHasMapping(boolean hasMapping) {
         this.hasMapping = hasMapping;
      }
      public String getMacAddress() {
         return macAddress;
      }
      public void setMacAddress(String macAddress) {
         this.macAddress = macAddress;
      }
      public String getNetworkId() {
         return networkId;
      }
      public void setNetworkId(String networkId) {
         this.networkId = networkId;
      }
      public String getNetworkName() {
         return networkName;
      }
      public void setNetworkName(String networkName) {
         this.networkName = networkName;
      }
      public String getParentNetworkId() {
         return parentNetworkId;
      }
      public void setParentNetworkId(String parentNetworkId) {
         this.parentNetworkId = parentNetworkId;
      }
      public String getRecoveryNetworkId() {
         return recoveryNetworkId;
      }
      public void setRecoveryNetworkId(String recoveryNetworkId) {
         this.recoveryNetworkId = recoveryNetworkId;
      }
      public String getTestRecoveryNetworkId() {
         return testRecoveryNetworkId;
      }
      public void setTestRecoveryNetworkId(String testRecoveryNetworkId) {
         this.testRecoveryNetworkId = testRecoveryNetworkId;
      }
   }

   public static class VcReplicationVmInfo extends VirtualMachine.Info {
      public DatastorePath configFileLocation;
      public Disk[] disks;
      public int[] excludedDisks;
      public ManagedObjectReference group;
      public ManagedObjectReference hmsVm;
      public String replicationTag;
      public ProfileId storageProfileId;

      public DatastorePath getConfigFileLocation() {
         return configFileLocation;
      }
      public void setConfigFileLocation(DatastorePath configFileLocation) {
         this.configFileLocation = configFileLocation;
      }
      public Disk[] getDisks() {
         return disks;
      }
      public void setDisks(Disk[] disks) {
         this.disks = disks;
      }
      public int[] getExcludedDisks() {
         return excludedDisks;
      }
      public void setExcludedDisks(int[] excludedDisks) {
         this.excludedDisks = excludedDisks;
      }
      public ManagedObjectReference getGroup() {
         return group;
      }
      public void setGroup(ManagedObjectReference group) {
         this.group = group;
      }
      public ManagedObjectReference getHmsVm() {
         return hmsVm;
      }
      public void setHmsVm(ManagedObjectReference hmsVm) {
         this.hmsVm = hmsVm;
      }
      public String getReplicationTag() {
         return replicationTag;
      }
      public void setReplicationTag(String replicationTag) {
         this.replicationTag = replicationTag;
      }
      public ProfileId getStorageProfileId() {
         return storageProfileId;
      }
      public void setStorageProfileId(ProfileId storageProfileId) {
         this.storageProfileId = storageProfileId;
      }
   }

   public static class VcReplicationVmSpec extends VirtualMachine.VmSpec {
      public DatastorePath configFileLocation;
      public Disk[] disks;
      public ExcludedDiskSpec[] excludedDiskSpecs;
      public int[] excludedDisks;
      public ManagedObjectReference recoveryFolder;
      public ManagedObjectReference recoveryResourcePool;
      public ProfileId storageProfileId;

      public VcReplicationVmSpec() {
      }

      public VcReplicationVmSpec(ManagedObjectReference vm, DatastorePath configFileLocation, Disk[] disks, int[] excludedDisks, ExcludedDiskSpec[] excludedDiskSpecs, ProfileId storageProfileId, ManagedObjectReference recoveryFolder, ManagedObjectReference recoveryResourcePool) {
         this.vm = vm;
         this.configFileLocation = configFileLocation;
         this.disks = disks;
         this.excludedDisks = excludedDisks;
         this.excludedDiskSpecs = excludedDiskSpecs;
         this.storageProfileId = storageProfileId;
         this.recoveryFolder = recoveryFolder;
         this.recoveryResourcePool = recoveryResourcePool;
      }

      public DatastorePath getConfigFileLocation() {
         return configFileLocation;
      }
      public void setConfigFileLocation(DatastorePath configFileLocation) {
         this.configFileLocation = configFileLocation;
      }
      public Disk[] getDisks() {
         return disks;
      }
      public void setDisks(Disk[] disks) {
         this.disks = disks;
      }
      public ExcludedDiskSpec[] getExcludedDiskSpecs() {
         return excludedDiskSpecs;
      }
      public void setExcludedDiskSpecs(ExcludedDiskSpec[] excludedDiskSpecs) {
         this.excludedDiskSpecs = excludedDiskSpecs;
      }
      public int[] getExcludedDisks() {
         return excludedDisks;
      }
      public void setExcludedDisks(int[] excludedDisks) {
         this.excludedDisks = excludedDisks;
      }
      public ManagedObjectReference getRecoveryFolder() {
         return recoveryFolder;
      }
      public void setRecoveryFolder(ManagedObjectReference recoveryFolder) {
         this.recoveryFolder = recoveryFolder;
      }
      public ManagedObjectReference getRecoveryResourcePool() {
         return recoveryResourcePool;
      }
      public void setRecoveryResourcePool(ManagedObjectReference recoveryResourcePool) {
         this.recoveryResourcePool = recoveryResourcePool;
      }
      public ProfileId getStorageProfileId() {
         return storageProfileId;
      }
      public void setStorageProfileId(ProfileId storageProfileId) {
         this.storageProfileId = storageProfileId;
      }
   }

   public static class VmPage {
      public int requestedCount;
      public int startPosition;
      public int totalCount;
      public ManagedObjectReference[] vms;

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
      public ManagedObjectReference[] getVms() {
         return vms;
      }
      public void setVms(ManagedObjectReference[] vms) {
         this.vms = vms;
      }
   }

   public static class VmSpec {
      public ManagedObjectReference vm;

      public ManagedObjectReference getVm() {
         return vm;
      }
      public void setVm(ManagedObjectReference vm) {
         this.vm = vm;
      }
   }
}
