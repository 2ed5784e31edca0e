/*
 * Persists the state shared by every replicated VM record and turns it into the binding objects
 * sent to callers. getInfo and getSpec build disk lists, excluded-disk keys, the config file
 * location and the storage profile from the stored columns and the owned DiskEntity rows.
 * Subclasses supply the group and the getVcVmMoId value. Several accessors convert between stored
 * and exposed forms: MACs are kept as one comma-joined string, the storage profile as its unique
 * id, the key provider type as an integer code, and the instance UUID may carry a recovery suffix.
 * equals and hashCode use only the managed-object value.
 */
package com.vmware.hms.db.entities;

import com.vmware.jvsl.util.MoRef;
import com.vmware.jvsl.util.StringUtil;
import com.vmware.vim.binding.hms.DatastorePath;
import com.vmware.vim.binding.hms.Disk;
import com.vmware.vim.binding.hms.ExcludedDiskSpec;
import com.vmware.vim.binding.hms.ExtendedDatastorePath;
import com.vmware.vim.binding.hms.Group;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.StoragePod;
import com.vmware.vim.binding.vim.VirtualMachine;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.OneToMany;

import org.apache.commons.lang.StringUtils;

/**
 * With TABLE_PER_CLASS, each concrete subclass is mapped to its own table, and that table repeats
 * every column declared here.
 */
@Entity
@Inheritance(strategy = InheritanceType.TABLE_PER_CLASS)
public abstract class VirtualMachineEntity extends ManagedObjectEntity implements Serializable, DatastorePlacedObject {
   private static final long serialVersionUID = 1L;

   /**
    * setMacs joins the list with this separator and getMacs splits on it, so an entry that itself
    * contains a comma would read back as two entries.
    */
   public static final String MAC_LIST_DELIMITER = ",";
   
   /**
    * The MoRef of the datastore where the config files of the VM was originally placed.
    */
   private String configFilesDatastoreMoid;

   /**
    * The path of the VMs config file.
    */
   @Column(length = ColumnLengthConstants.MAX_PATH_LEN)
   private String configFilesPath;

   /**
    * The profile ID used when creating this VM.
    */
   private String storageProfileId;

   /**
    * UUID of the destination datastore at the secondary
    */
   @Column(length = 64)
   private String destConfigFilesDatastoreUuid;

   /**
    * Name of the destination (secondary) datacenter
    */
   private String destConfigFilesDatacenter;
   
   /**
    * ManagedObjectId for the destination datastore cluster
    */
   @Column(length = 64)
   private String destConfigFilesDatastoreClusterMoId;

   /**
    * Instance UUID of the VM
    */
   @Column(nullable = false, length = 128)
   private String instanceUuid;

   /**
    * Disks of this VM
    */
   @OneToMany(mappedBy = "vm", cascade = { CascadeType.ALL }, orphanRemoval = true)
   private List<DiskEntity> disks;

   /**
    * Power state of the VM. See {@link VirtualMachine.PowerState}
    */
   private VirtualMachine.PowerState vmPowerState;

   /**
    * Virtual hardware version of the VM
    */
   @Column(length = 64)
   private String virtualHardwareVersion;

   @Column(nullable = false)
   private String name;

   private Integer numCpu;

   private Integer numCoresPerSocket;

   private Integer memoryMB;

   /**
    * Holds the joined MAC list; null and the empty string both read back as an empty list.
    */
   private String macs;

   /**
    * Vapp manifest ID.
    */
   private String placeholderVAppId;

   /**
    * Only getInfo copies this value into its output; getSpec leaves it out.
    */
   @Column(length = 512)
   private String replicationTag;

   @Column(length = 8192)
   private String vmKey;

   private String vmKeyProvider;
   
   /**
    * Stores the KeyProviderType code rather than the enum, and setVmKeyProviderType lets it be set
    * only once.
    */
   private Integer vmKeyProviderType;
   
   /**
    * A primitive field, so it reads false until it is set.
    */
   private boolean optimizeReprotect;
   
   /**
    * setInstanceUuidAsRecovered inserts this marker between the UUID and the group moid.
    * getInstanceUuid cuts the stored value at the marker's first occurrence, so a plain UUID must
    * not contain it. The marker and the group moid together must also fit within the 128-character
    * column.
    */
   private static final String VM_INSTANCE_UUID_RECOVERY_TOKEN = "-recovered-";

   public String getConfigFilesDatastoreMoid() {
      return this.configFilesDatastoreMoid;
   }

   public void setConfigFilesDatastoreMoid(String configFilesDatastoreMoid) {
      this.configFilesDatastoreMoid = configFilesDatastoreMoid;
   }

   public String getConfigFilesPath() {
      // A null column reads back as an empty string, so getConfigFileLocation and getPath always
      // receive a non-null path.
      return this.configFilesPath == null ? "" : this.configFilesPath;
   }

   public void setConfigFilesPath(String configFilesPath) {
      this.configFilesPath = configFilesPath;
   }

   public void setStorageProfileId(ProfileId storageProfileId) {
      // Only the profile's unique id is stored. getStorageProfileId builds a new ProfileId from it
      // on every call.
      this.storageProfileId = (storageProfileId == null ? null : storageProfileId.getUniqueId());
   }

   public void setStorageProfileId(String storageProfileId) {
      this.storageProfileId = storageProfileId;
   }

   public ProfileId getStorageProfileId() {
      return this.storageProfileId == null ? null : new ProfileId(this.storageProfileId);
   }

   /**
    * Returns storage profile identifier
    */
   public String getStorageProfileIdentifier() {
      return this.storageProfileId;
   }

   /**
    * Returns the instance UUID of the VM, without the recovery marker and group MOID
    * that {@link #setInstanceUuidAsRecovered(String)} appends.
    * @return uuid
    **/
   public String getInstanceUuid() {
      if(this.instanceUuid != null) {
         // Example: a stored value of "abc-recovered-g1" returns "abc", and a value without the
         // marker is returned unchanged.
         int recoveredMarkerIndex = this.instanceUuid.indexOf(VM_INSTANCE_UUID_RECOVERY_TOKEN);
         if(recoveredMarkerIndex != -1) {
            return this.instanceUuid.substring(0, recoveredMarkerIndex);
         }
      }

       return this.instanceUuid;
   }

   public void setInstanceUuid(String instanceUuid) {
      this.instanceUuid = instanceUuid;
   }

   public void setInstanceUuidAsRecovered(String groupMoid) {
      // The suffix is appended to the stripped UUID, so markers never stack. Calling this with g2
      // on "abc-recovered-g1" stores "abc-recovered-g2".
      setInstanceUuid(getInstanceUuid() + VM_INSTANCE_UUID_RECOVERY_TOKEN + groupMoid);
   }

   public abstract GroupEntity getGroupEntity();

   public List<DiskEntity> getDisks() {
      return this.disks;
   }

   public void setDisks(List<DiskEntity> disks) {
      this.disks = disks;
   }

   /**
    * Returns an array of all non-excluded disks
    */
   public Disk[] getIncludedDisks() {
      List<Disk> result = new ArrayList<Disk>();
      for (DiskEntity diskEntity : this.getDisks()) {
         // Excluded disks are dropped here whether or not they were removed from the source. An
         // excluded disk that was removed from the source therefore appears neither here nor in
         // getExcludedDisks.
         if (!diskEntity.isExcluded()) {
            result.add(diskEntity.getDisk());
         }
      }

      return result.toArray(new Disk[0]);
   }

   /**
    * Returns location of the config files.
    */
   public DatastorePath getConfigFileLocation() {
      // The datastore comes from the source config-files moid column, while the storage pod comes
      // from the destination cluster column. The storage pod is set only when that column is
      // non-null.
      ExtendedDatastorePath configFileLocation = new ExtendedDatastorePath();
      configFileLocation.setDatastore(new MoRef(Datastore.class, getConfigFilesDatastoreMoid()));
      configFileLocation.setPath(getConfigFilesPath());
      String dsClusterMoId = getDestConfigFilesDatastoreClusterMoId();
      if(dsClusterMoId != null) {
         configFileLocation.setDsCluster(new MoRef(StoragePod.class, dsClusterMoId));
      }
      return configFileLocation;
   }

   /**
    * Returns a list of all excluded disks deviceKeys of this VM.
    *
    * @return list of deviceKeys
    */
   public int[] getExcludedDisks() {
      List<Integer> excludedDisks = new ArrayList<Integer>();
      for (DiskEntity diskEntity : this.getDisks()) {
         // Skips excluded disks already removed from the source. getExcludedDiskSpecs applies the
         // same filter, so both arrays list the same disks in the same order.
         if (diskEntity.isExcluded() && !diskEntity.isRemovedFromSource()) {
            excludedDisks.add(diskEntity.getDeviceKey());
         }

      }

      // The array is sized to the number of matches, so no matches gives a zero-length array
      // rather than null.
      int[] excludedDiskKeys = new int[excludedDisks.size()];
      int i = 0;
      for (Integer deviceKey : excludedDisks) {
         excludedDiskKeys[i] = deviceKey;
         ++i;
      }

      return excludedDiskKeys;
   }

   public ExcludedDiskSpec[] getExcludedDiskSpecs() {
      List<ExcludedDiskSpec> excludedDiskSpecs = new ArrayList<ExcludedDiskSpec>();
      for (DiskEntity diskEntity : this.getDisks()) {
         if (diskEntity.isExcluded() && !diskEntity.isRemovedFromSource()) {
            // Pairs each device key with its offline-copy flag, passed in boxed form.
            excludedDiskSpecs.add(new ExcludedDiskSpec(diskEntity.getDeviceKey(),
            Boolean.valueOf(diskEntity.isOfflineCopy())));
         }

      }

      ExcludedDiskSpec[] excludedDiskSpecsArray = new ExcludedDiskSpec[excludedDiskSpecs.size()];
      int i=0;
      for(ExcludedDiskSpec specs : excludedDiskSpecs) {
         excludedDiskSpecsArray[i] = specs;
         ++i;
      }
      return excludedDiskSpecsArray;
   }

   /**
    * Returns a list HMS disk objects.
    */
   public List<Disk> getHmsDisks() {
      // Unlike getIncludedDisks, this returns every disk in list order, excluded and removed ones
      // included.
      List<Disk> result = new ArrayList<Disk>();
      for (DiskEntity diskEntity : this.getDisks()) {
         result.add(diskEntity.getDisk());
      }
      return result;
   }

   public VirtualMachine.PowerState getVmPowerState() {
      return this.vmPowerState;
   }

   public void setVmPowerState(VirtualMachine.PowerState vmPowerState) {
      this.vmPowerState = vmPowerState;
   }

   public String getVirtualHardwareVersion() {
      return this.virtualHardwareVersion;
   }

   public void setVirtualHardwareVersion(String virtualHardwareVersion) {
      this.virtualHardwareVersion = virtualHardwareVersion;
   }

   public String getName() {
      return this.name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public String getDestinationConfigFilesDatastoreUuid() {
      return destConfigFilesDatastoreUuid;
   }

   public void setDestinationConfigFilesDatastoreUuid(String destinationConfigFilesDatastoreUuid) {
      this.destConfigFilesDatastoreUuid = destinationConfigFilesDatastoreUuid;
   }

   public String getDestinationConfigFilesDatacenter() {
      return destConfigFilesDatacenter;
   }

   public void setDestinationConfigFilesDatacenter(String destinationConfigFilesDatacenter) {
      this.destConfigFilesDatacenter = destinationConfigFilesDatacenter;
   }

   public String getPlaceholderVAppId() {
      return this.placeholderVAppId;
   }

   public void setPlaceholderVAppId(String placeholderVAppId) {
      this.placeholderVAppId = placeholderVAppId;
   }

   public Integer getNumCpu() {
      return this.numCpu;
   }

   public void setNumCpu(Integer numCpu) {
      this.numCpu = numCpu;
   }

   public Integer getNumCoresPerSocket() {
      return this.numCoresPerSocket;
   }

   public void setNumCoresPerSocket(Integer numCoresPerSocket) {
      this.numCoresPerSocket = numCoresPerSocket;
   }

   public Integer getMemoryMB() {
      return this.memoryMB;
   }

   public void setMemoryMB(Integer memoryMB) {
      this.memoryMB = memoryMB;
   }

   public List<String> getMacs() {
      // isEmpty treats null and the empty string alike, so both give the immutable empty list.
      if (StringUtils.isEmpty(macs)) {
         return Collections.emptyList();
      } else {
         // Example: "aa,bb" splits into [aa, bb]. String.split drops trailing empty pieces, so
         // "aa," also gives [aa].
         String[] macsArray = macs.split(MAC_LIST_DELIMITER);
         // A fresh list is built on each call, so changing it leaves the stored string untouched.
         List<String> result = new LinkedList<String>();
         for (String mac : macsArray) {
            result.add(mac);
         }
         return result;
      }
   }

   /**
    * Set the MAC addresses of this VM, stored as a delimited list in the given order.
    */
   public void setMacs(List<String> macs) {
      // StringUtils.join gives null for a null list and the empty string for an empty one, and
      // getMacs reads both back as an empty list.
      this.macs = StringUtils.join(macs, MAC_LIST_DELIMITER);
   }

   public abstract String getVcVmMoId();
   public abstract void setVcVmMoId(String vcVmMoId);

   public com.vmware.vim.binding.hms.VirtualMachine.Info getInfo() {
      // Fills in the same disk, VM, location and profile fields as getSpec, adds the HMS VM, group
      // and replication tag, and omits the excluded disk specs. getGroupEntity must return an
      // entity here, because its mo value is read.
      com.vmware.vim.binding.hms.VirtualMachine.VcReplicationVmInfo result = new com.vmware.vim.binding.hms.VirtualMachine.VcReplicationVmInfo();

      result.setDisks(getIncludedDisks());
      result.setExcludedDisks(getExcludedDisks());
      result.setVm(new MoRef(VirtualMachine.class, getVcVmMoId()));
      result.setConfigFileLocation(getConfigFileLocation());
      result.setStorageProfileId(getStorageProfileId());
      result.setHmsVm(new MoRef(com.vmware.vim.binding.hms.VirtualMachine.class, getMoValue()));
      result.setGroup(new MoRef(Group.class, getGroupEntity().getMoValue()));
      result.setReplicationTag(replicationTag);

      return result;
   }

   public com.vmware.vim.binding.hms.VirtualMachine.VcReplicationVmSpec getSpec() {
      com.vmware.vim.binding.hms.VirtualMachine.VcReplicationVmSpec result = new com.vmware.vim.binding.hms.VirtualMachine.VcReplicationVmSpec();

      result.setDisks(getIncludedDisks());
      result.setExcludedDisks(getExcludedDisks());
      // Only the spec carries the per-disk offline-copy flags alongside the plain excluded keys.
      result.setExcludedDiskSpecs(getExcludedDiskSpecs());
      result.setVm(new MoRef(VirtualMachine.class, getVcVmMoId()));
      result.setConfigFileLocation(getConfigFileLocation());
      result.setStorageProfileId(getStorageProfileId());

      return result;
   }

   /**
    * Returns a set of all datastores, this object hosts disks or files on.
    */
   public Set<String> getTargetDatastores() {
      Set<String> datastoreMoids = new HashSet<String>();
      // Delegates to the overload, which fills the fresh set.
      getTargetDatastores(datastoreMoids);
      return datastoreMoids;
   }

   /**
    * Adds the set of all datastores, this object hosts disks or files on, to a provided set.
    */
   public void getTargetDatastores(Set<String> datastoreMoids) {
      String configFilesDatastoreMoid = getConfigFilesDatastoreMoid();
      // The config files contribute the source moid column, while disks contribute their
      // destination moids. The set removes duplicates: config on ds-1 and disks on ds-1 and ds-2
      // give {ds-1, ds-2}.
      datastoreMoids.add(configFilesDatastoreMoid);

      for(DiskEntity diskEntity : this.getDisks()) {
         // Disks removed on the target add no datastore.
         if(!diskEntity.isRemovedOnTarget()) {
         String diskDatastoreMoid = diskEntity.getDestinationDatastoreMoid();
         datastoreMoids.add(diskDatastoreMoid);
         }
      }
   }

   @Override
   public int hashCode() {
      // Matches equals: both depend only on getMoValue, so two equal entities always share a hash
      // code.
      return getMoValue().hashCode();
   }

   @Override
   public boolean equals(Object other) {
      // Any two VirtualMachineEntity instances, even of different subclasses, are equal exactly
      // when their mo values match under StringUtil.equalStrings.
      if(other instanceof VirtualMachineEntity) {
         return StringUtil.equalStrings(getMoValue(), ((VirtualMachineEntity)other).getMoValue());
      } else {
         return false;
      }
   }

   /*
    * Functionality for implementing the DatastorePlacedObject interface
    */
   @Override
   public String getDatastoreUuid() {
      // The UUID comes from the destination column while getDatastoreMoId returns the config-files
      // moid column. setDatastoreUUID and setDatastoreMoId write back to that same pair.
      return getDestinationConfigFilesDatastoreUuid();
   }

   @Override
   public String getDatastoreMoId() {
      return getConfigFilesDatastoreMoid();
   }

   @Override
   public String getFileName() {
      // The placement has no separate file name and the location is the path alone, so setFileName
      // ignores its argument.
      return null;
   }

   @Override
   public String getPath() {
      // Inherits the empty-string default from getConfigFilesPath.
      return getConfigFilesPath();
   }

   @Override
   public String getDatacenterName() {
      return getDestinationConfigFilesDatacenter();
   }

   @Override
   public void setDatastoreUUID(String newDatastoreUuid) {
      setDestinationConfigFilesDatastoreUuid(newDatastoreUuid);
   }

   @Override
   public void setDatastoreMoId(String newDatastoreMoId) {
      setConfigFilesDatastoreMoid(newDatastoreMoId);
   }

   @Override
   public void setFileName(String newFileName) {
   }

   @Override
   public void setPath(String newPath) {
      setConfigFilesPath(newPath);
   }

   @Override
   public void setDatacenterName(String newDatacenterName) {
      setDestinationConfigFilesDatacenter(newDatacenterName);
   }

   public String getReplicationTag() {
      return this.replicationTag;
   }

   public void setReplicationTag(String replicationTag) {
      this.replicationTag = replicationTag;
   }

   public String getVmKey() {
      return this.vmKey;
   }

   public void setVmKey(String vmKey) {
      this.vmKey = vmKey;
   }

   public String getVmKeyProvider() {
      return this.vmKeyProvider;
   }

   public void setVmKeyProvider(String vmKeyProvider) {
      this.vmKeyProvider = vmKeyProvider;
   }

   public void setVmKeyProviderType(KeyProviderType keyProviderType) {
      // The code can be set only once. If the first call passes null, the field stays null and a
      // later call may still set a type; a second call after a non-null value throws.
      if (this.vmKeyProviderType != null) {
         throw new IllegalStateException("vmKeyProviderType already set");
      }
      this.vmKeyProviderType = keyProviderType == null ? null : keyProviderType.getCode();
   }

   public KeyProviderType getVmKeyProviderType() {
      // Decodes the stored integer through KeyProviderType.fromCode.
      return KeyProviderType.fromCode(vmKeyProviderType);
   }
   
   public boolean isOptimizeReprotect() {
      return optimizeReprotect;
   }

   public void setOptimizeReprotect(boolean optimizeReprotect) {
      this.optimizeReprotect = optimizeReprotect;
   }
   
   public String getDestConfigFilesDatastoreClusterMoId() {
      // getConfigFileLocation reads this to decide whether to attach a StoragePod reference.
      return destConfigFilesDatastoreClusterMoId;
   }
   
   public void setDestConfigFilesDatastoreClusterMoId(String datastoreClusterMoId) {
      destConfigFilesDatastoreClusterMoId = datastoreClusterMoId;
   }
}
