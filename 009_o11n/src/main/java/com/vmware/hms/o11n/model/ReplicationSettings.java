/*
 * Mutable holder of the options for configuring a replication, exposed to scripts through
 * annotated properties and scripting getter and setter methods. It holds the target placement (a
 * remote datastore object or a datastore id, disk types, storage profiles, each singly and as
 * arrays), transfer options such as rpo, quiescing, compression and encryption, disk selection as
 * included and excluded VmDisk arrays, and retention as tiers and the mpit counts. No method
 * validates the values or links fields to one another, so consistency between, for example,
 * includeAllDisks and includedDisks is left to the code that reads these settings.
 */
package com.vmware.hms.o11n.model;

import com.vmware.o11n.plugin.sdk.annotation.VsoMethod;
import com.vmware.o11n.plugin.sdk.annotation.VsoObject;
import com.vmware.o11n.plugin.sdk.annotation.VsoProperty;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.List;

@VsoObject(description = "Replication settings")
public class ReplicationSettings {

   @VsoProperty
   private String              name;

   @VsoProperty
   private String              newDisksDatastoreId;

   @VsoProperty
   private RemoteDatastore     remoteDatastore;

   /**
    * Primitive, so an unset value reads as 0 rather than null.
    */
   @VsoProperty
   private long                rpo;

   @VsoProperty
   private boolean             quiesceGuestEnabled;

   @VsoProperty
   private boolean             networkCompressionEnabled;

   @VsoProperty
   private boolean             encryptionEnabled;

   @VsoProperty
   private boolean             perDiskEnabled;

   /**
    * Arrays are stored and returned by reference, so a caller changing the array afterwards
    * changes these settings too.
    */
   @VsoProperty
   private VmDisk[]            includedDisks;

   @VsoProperty(description = "Whether to retrieve and include all existing disks. Ignores existingDisks property")
   private boolean             includeAllDisks;

   @VsoProperty(description = "Whether to use existing disk seeds or create a new folder for replicated disk.")
   private boolean             useDefaultSeed;

   private ManagedObjectReference _replicationRef;

   @VsoProperty
   private VmDisk[]            excludedDisks;

   @VsoProperty
   private List<RetentionPolicyTier> retentionPolicyTiers;

   @VsoProperty
   private DiskType            diskType;

   /**
    * The array forms sit beside the single diskType, storageProfile and remoteDatastore fields;
    * both are kept independently and nothing copies one into the other.
    */
   @VsoProperty
   private DiskType[]          diskTypes;

   @VsoProperty
   private StorageProfile      storageProfile;

   @VsoProperty
   private StorageProfile[]    storageProfiles;

   @VsoProperty
   private RemoteDatastore[]   remoteDatastores;

   @VsoProperty
   private boolean             autoReplicateNewDisks;

   @VsoProperty
   private boolean             dataSetsReplicationEnabled;

   private boolean             mpitEnabled = false;

   private int                 mpitInstances;

   private int                 mpitDays;

   @VsoMethod
   public void setReplicationRef(ManagedObjectReference replicationRef) {
      _replicationRef = replicationRef;
   }

   @VsoMethod
   public ManagedObjectReference getReplicationRef() {
      return _replicationRef;
   }

   @VsoMethod
   public VmDisk[] getIncludedDisks() {
      return includedDisks;
   }

   @VsoMethod
   public void setIncludedDisks(VmDisk[] includedDisks) {
      this.includedDisks = includedDisks;
   }

   /**
    * @return the includeAllDisks
    */
   public boolean isIncludeAllDisks() {
      return includeAllDisks;
   }

   /**
    * @param includeAllDisks the includeAllDisks to set
    */
   public void setIncludeAllDisks(boolean includeAllDisks) {
      this.includeAllDisks = includeAllDisks;
   }

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public long getRpo() {
      return rpo;
   }

   public void setRpo(long rpo) {
      this.rpo = rpo;
   }

   public boolean isQuiesceGuestEnabled() {
      return quiesceGuestEnabled;
   }

   public void setQuiesceGuestEnabled(boolean quiesceGuestEnabled) {
      this.quiesceGuestEnabled = quiesceGuestEnabled;
   }

   public boolean isNetworkCompressionEnabled() {
      return networkCompressionEnabled;
   }

   public void setNetworkCompressionEnabled(boolean networkCompressionEnabled) {
      this.networkCompressionEnabled = networkCompressionEnabled;
   }

   public List<RetentionPolicyTier> getRetentionPolicyTiers() {
      return retentionPolicyTiers;
   }

   public void setRetentionPolicyTiers(List<RetentionPolicyTier> retentionPolicyTiers) {
      this.retentionPolicyTiers = retentionPolicyTiers;
   }

   @VsoMethod
   public VmDisk[] getExcludedDisks() {
      return excludedDisks;
   }

   @VsoMethod
   public void setExcludedDisks(VmDisk[] excludedDisks) {
      this.excludedDisks = excludedDisks;
   }

   /**
    * @return the useDefaultSeed
    */
   @VsoMethod
   public boolean isUseDefaultSeed() {
      return useDefaultSeed;
   }

   /**
    * @param useDefaultSeed the useDefaultSeed to set
    */
   @VsoMethod
   public void setUseDefaultSeed(boolean useDefaultSeed) {
      this.useDefaultSeed = useDefaultSeed;
   }

   @VsoMethod
   public boolean isEncryptionEnabled() {
      return encryptionEnabled;
   }

   @VsoMethod
   public void setEncryptionEnabled(boolean encryptionEnabled) {
      this.encryptionEnabled = encryptionEnabled;
   }

   @VsoMethod
   public boolean isMpitEnabled() {
      return mpitEnabled;
   }

   @VsoMethod
   public void setMpitEnabled(boolean mpitEnabled) {
      // Turning the flag off leaves mpitInstances and mpitDays as they were; they are not reset.
      this.mpitEnabled = mpitEnabled;
   }

   @VsoMethod
   public int getMpitInstances() {
      return mpitInstances;
   }

   @VsoMethod
   public void setMpitInstances(int mpitInstances) {
      this.mpitInstances = mpitInstances;
   }

   @VsoMethod
   public int getMpitDays() {
      return mpitDays;
   }

   @VsoMethod
   public void setMpitDays(int mpitDays) {
      this.mpitDays = mpitDays;
   }

   @VsoMethod
   public String getNewDisksDatastoreId() {
      return newDisksDatastoreId;
   }

   @VsoMethod
   public void setNewDisksDatastoreId(String newDisksDatastoreId) {
      this.newDisksDatastoreId = newDisksDatastoreId;
   }

   @VsoMethod
   public DiskType getDiskType() {
      return diskType;
   }

   @VsoMethod
   public void setDiskType(DiskType diskType) {
      // Independent of diskTypes; setting one leaves the other unchanged.
      this.diskType = diskType;
   }

   @VsoMethod
   public StorageProfile getStorageProfile() {
      return storageProfile;
   }

   @VsoMethod
   public void setStorageProfile(StorageProfile storageProfile) {
      // Independent of storageProfiles; setting one leaves the other unchanged.
      this.storageProfile = storageProfile;
   }

   @VsoMethod
   public boolean isPerDiskEnabled() {
      return perDiskEnabled;
   }

   @VsoMethod
   public void setPerDiskEnabled(boolean perDiskEnabled) {
      this.perDiskEnabled = perDiskEnabled;
   }

   @VsoMethod
   public DiskType[] getDiskTypes() {
      return diskTypes;
   }

   @VsoMethod
   public void setDiskTypes(DiskType[] diskTypes) {
      this.diskTypes = diskTypes;
   }

   @VsoMethod
   public StorageProfile[] getStorageProfiles() {
      return storageProfiles;
   }

   @VsoMethod
   public void setStorageProfiles(StorageProfile[] storageProfiles) {
      this.storageProfiles = storageProfiles;
   }

   @VsoMethod
   public RemoteDatastore[] getRemoteDatastores() {
      return remoteDatastores;
   }

   @VsoMethod
   public void setRemoteDatastores(RemoteDatastore[] remoteDatastores) {
      this.remoteDatastores = remoteDatastores;
   }

   @VsoMethod
   public RemoteDatastore getRemoteDatastore() {
      return remoteDatastore;
   }

   @VsoMethod
   public void setRemoteDatastore(RemoteDatastore remoteDatastore) {
      // Independent of remoteDatastores and of newDisksDatastoreId; none of them is updated from
      // the others.
      this.remoteDatastore = remoteDatastore;
   }

   @VsoMethod
   public boolean isAutoReplicateNewDisks() {
      return autoReplicateNewDisks;
   }

   @VsoMethod
   public void setAutoReplicateNewDisks(boolean autoReplicateNewDisks) {
      // Stored only; nothing here ties it to includedDisks, excludedDisks or includeAllDisks.
      this.autoReplicateNewDisks = autoReplicateNewDisks;
   }

   @VsoMethod
   public boolean isDataSetsReplicationEnabled() {
      return dataSetsReplicationEnabled;
   }

   @VsoMethod
   public void setDataSetsReplicationEnabled(boolean dataSetsReplicationEnabled) {
      this.dataSetsReplicationEnabled = dataSetsReplicationEnabled;
   }
}
