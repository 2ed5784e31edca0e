/* Stand-in for the replication server's generated API (hms): VirtualMachineExtendedInfo, written from its uses in this project. */
package com.vmware.vim.binding.hms;

import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import java.util.Calendar;

/**
 * Flat holder for a replicated VM's references, site UUIDs, storage profile, disks, transfer
 * figures and test-recovery details; the thirteen-argument constructor leaves excludedDisks and
 * targetNicsNetworkInfo null.
 */
public class VirtualMachineExtendedInfo {
   public DatastorePath configFileLocation;
   public String destinationSiteUuid;
   public Long[] diskTransferEtc;
   public Disk[] disks;
   public int[] excludedDisks;
   public ManagedObjectReference group;
   public ManagedObjectReference hmsVm;
   public Calendar lastTestRecovery;
   public String name;
   public String replicationTag;
   public String sourceSiteUuid;
   public ProfileId storageProfileId;
   public VirtualMachine.NicNetworkInfo[] targetNicsNetworkInfo;
   public ManagedObjectReference testRecoveryVm;
   public ManagedObjectReference vm;

   public VirtualMachineExtendedInfo() {
   }

   public VirtualMachineExtendedInfo(ManagedObjectReference group, ManagedObjectReference hmsVm, ManagedObjectReference vm, String sourceSiteUuid, String destinationSiteUuid, ProfileId storageProfileId, String replicationTag, DatastorePath configFileLocation, Disk[] disks, Long[] diskTransferEtc, String name, ManagedObjectReference testRecoveryVm, Calendar lastTestRecovery) {
      this.group = group;
      this.hmsVm = hmsVm;
      this.vm = vm;
      this.sourceSiteUuid = sourceSiteUuid;
      this.destinationSiteUuid = destinationSiteUuid;
      this.storageProfileId = storageProfileId;
      this.replicationTag = replicationTag;
      this.configFileLocation = configFileLocation;
      this.disks = disks;
      this.diskTransferEtc = diskTransferEtc;
      this.name = name;
      this.testRecoveryVm = testRecoveryVm;
      this.lastTestRecovery = lastTestRecovery;
   }

   public DatastorePath getConfigFileLocation() {
      return configFileLocation;
   }
   public void setConfigFileLocation(DatastorePath configFileLocation) {
      this.configFileLocation = configFileLocation;
   }
   public String getDestinationSiteUuid() {
      return destinationSiteUuid;
   }
   public void setDestinationSiteUuid(String destinationSiteUuid) {
      this.destinationSiteUuid = destinationSiteUuid;
   }
   public Long[] getDiskTransferEtc() {
      return diskTransferEtc;
   }
   public void setDiskTransferEtc(Long[] diskTransferEtc) {
      this.diskTransferEtc = diskTransferEtc;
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
   public Calendar getLastTestRecovery() {
      return lastTestRecovery;
   }
   public void setLastTestRecovery(Calendar lastTestRecovery) {
      this.lastTestRecovery = lastTestRecovery;
   }
   public String getName() {
      return name;
   }
   public void setName(String name) {
      this.name = name;
   }
   public String getReplicationTag() {
      return replicationTag;
   }
   public void setReplicationTag(String replicationTag) {
      this.replicationTag = replicationTag;
   }
   public String getSourceSiteUuid() {
      return sourceSiteUuid;
   }
   public void setSourceSiteUuid(String sourceSiteUuid) {
      this.sourceSiteUuid = sourceSiteUuid;
   }
   public ProfileId getStorageProfileId() {
      return storageProfileId;
   }
   public void setStorageProfileId(ProfileId storageProfileId) {
      this.storageProfileId = storageProfileId;
   }
   public VirtualMachine.NicNetworkInfo[] getTargetNicsNetworkInfo() {
      return targetNicsNetworkInfo;
   }
   public void setTargetNicsNetworkInfo(VirtualMachine.NicNetworkInfo[] targetNicsNetworkInfo) {
      this.targetNicsNetworkInfo = targetNicsNetworkInfo;
   }
   public ManagedObjectReference getTestRecoveryVm() {
      return testRecoveryVm;
   }
   public void setTestRecoveryVm(ManagedObjectReference testRecoveryVm) {
      this.testRecoveryVm = testRecoveryVm;
   }
   public ManagedObjectReference getVm() {
      return vm;
   }
   public void setVm(ManagedObjectReference vm) {
      this.vm = vm;
   }
}
