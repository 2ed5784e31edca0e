/*
 * Persists one replicated disk's placement and settings on the target side, tied to its owning VM
 * entity. A new instance is filled either by initReplicated, from a replication spec disk and its
 * destination, or by initExcluded, for a disk left out of replication. getDisk rebuilds a Disk
 * spec from the stored fields, so the two form a round trip for the fields both cover. The
 * DatastorePlacedObject accessors read and write the same destination fields as the named getters
 * and setters. datastoreInfoMap is injected by Spring through @Configurable and is used only
 * during initReplicated to resolve the datastore UUID and parent datacenter.
 */
package com.vmware.hms.db.entities;

import com.vmware.hms.replication.DatastoreInfoMap;
import com.vmware.hms.replication.utils.ConfigHelper;
import com.vmware.hms.replication.utils.DiskIdent;
import com.vmware.hms.replication.utils.DiskInfo;
import com.vmware.jvsl.util.MoRef;
import com.vmware.vim.binding.hms.Disk;
import com.vmware.vim.binding.hms.ExtendedDatastorePath;
import com.vmware.vim.binding.hms.Group;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.StoragePod;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ForeignKey;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;

/**
 * Entity that represents a replicated disk on the target
 *
 */
@Configurable
@Entity
@Table(indexes = { @Index(name = "Idx_Disk_DsUuid", columnList = "destinationdatastoreuuid"),
      @Index(name = "Idx_Disk_VirtualMachine", columnList = "vm_movalue"),
      @Index(name = "Idx_Disk_DcMoid", columnList = "destinationdatacenter") })
public class DiskEntity extends BaseEntity
      implements Serializable, DatastorePlacedObject {

   // Used only for the warnings logged when initReplicated cannot resolve datastore details.
   private static final Logger log = LoggerFactory.getLogger(DiskEntity.class);
   // Multiplier for getCapacityInBytes; for example, 2048 KB becomes 2048 * 1024 = 2,097,152
   // bytes.
   private static final long KB_SIZE = 1024l;

   private static final long serialVersionUID = 1L;

   // Generated database key, separate from replicatedDiskId, which comes from the replication
   // spec.
   @Id
   @GeneratedValue
   private long dbId;

   // Filled from diskSpec.diskReplicationId and sent back as the replication disk id by getDisk.
   @Column(length = 64)
   private String replicatedDiskId;
   // Set by both init methods and copied into the Disk built by getDisk.
   private int deviceKey;
   private String sourceDiskFileName;
   @Column(length = 64)
   private String diskUUID;

   // The value of the destination datastore reference, and the key for the datastoreInfoMap
   // lookups in initReplicated.
   private String destinationDatastoreMoid;
   // Resolved through datastoreInfoMap; it stays unset when that lookup throws, so readers must
   // allow null.
   @Column(length = 64)
   private String destinationDatastoreUuid;
   // Holds the parent datacenter managed-object id from datastoreInfoMap; the
   // DatastorePlacedObject methods read and write it as the datacenter name.
   private String destinationDatacenter;
   // Never returned as null: getDestinationPath turns null into an empty string.
   @Column(length = ColumnLengthConstants.MAX_PATH_LEN)
   private String destinationPath;
   private String destinationDiskFileName;

   // The profile id could be of different lengths - let it map to its persistent identifier
   // defined by ProfileId#getUniqueId()
   private String storageProfileId;
   // Set only when the destination is an ExtendedDatastorePath with a cluster reference; getDisk
   // turns it back into a StoragePod reference.
   @Column(length = 64)
   private String destinationDsClusterMoId;
   // Stored in KB as given by the spec; getCapacityInBytes derives the byte count.
   private long capacityInKb;
   // initReplicated clears all three state flags, while initExcluded sets isExcluded and
   // isRemovedOnTarget.
   private boolean isExcluded;
   private boolean isRemovedFromSource;
   private boolean isRemovedOnTarget;
   // Also mapped to an allocation type by getAllocationType.
   @Column(length = ColumnLengthConstants.MAX_VIRTUALDISK_TYPE_LEN)
   private String destinationDiskType;
   @Column(length = ColumnLengthConstants.MAX_ADAPTER_TYPE_LEN)
   private String adapterType;
   // Defaults to true in initReplicated when the spec leaves it unset.
   private boolean isOfflineCopy;
   // initReplicated always sets this to false.
   private boolean isCreatedByHms;
   // A null value from the spec is stored as false, through checkAndSetSkipDiskUuidValidation.
   private boolean skipDiskUuidValidation;
   // A wrapper type, so it can stay null; neither init method sets it.
   private Boolean isNativeSnapshotSupported;

    // Copied from the spec disk in initReplicated, even when that disk has no destination.
    private String contentId;

   // Encrypted disk support
   //keyId is a key-uuid that represents the ID of the key in the key management server.
   @Column(length = 8192)
   private String keyId;
   // Set only when the spec's disk key carries a provider id.
   private String providerKeyId;

   // The owning VM, loaded lazily; many disks can point to one VM.
   @ManyToOne(fetch = FetchType.LAZY)
   @JoinColumn(foreignKey = @ForeignKey(name = "FK_Disk_VirtualMachine"))
   private VirtualMachineEntity vm;
   // Injected through @Configurable, not persisted
   @Autowired
   @Transient
   private DatastoreInfoMap datastoreInfoMap;

   // Leaves every field at its default until an init method or setters fill it in.
   public DiskEntity() {
   }

   public String getContentId() {
      return contentId;
   }

   public void setContentId(String contentId) {
      this.contentId = contentId;
   }

   public String getKeyId() {
      return keyId;
   }

   // True exactly when keyId is non-null; providerKeyId plays no part in the result.
   public boolean isEncrypted() {
      if(keyId != null) {
         return true;
      }

      return false;
   }

   public void setKeyId(String keyId) {
      this.keyId = keyId;
   }

   public String getProviderKeyId() {
      return providerKeyId;
   }

   public void setProviderKeyId(String providerKeyId) {
      this.providerKeyId = providerKeyId;
   }


   // Copies the spec into this entity; diskSpec supplies identity, size, type and encryption key,
   // and disk supplies placement, profile and options. It marks the disk as active and links it to
   // vmEntity. It expects datastoreInfoMap to be injected; if it is not, the resulting exceptions
   // are caught and logged.
   public void initReplicated(Group.IdSpec.IdSpecDisk diskSpec, Disk disk, VirtualMachineEntity vmEntity) {
      setDeviceKey(disk.getDeviceKey());
      // Without a destination, the placement fields keep their current values, which are null for
      // a new entity.
      if (disk.getDestination() != null) {
         setDestinationDatastoreMoid(disk.getDestination().getDatastore().getValue());
         // Each lookup has its own try block, so a failed UUID lookup still allows the datacenter
         // lookup; any failure only logs a warning.
         try {
            setDestinationDatastoreUuid(datastoreInfoMap.getDatastoreUuid(getDestinationDatastoreMoid()));
         } catch (Exception e) {
            log.warn("Unable to determine datastore's UUID for disk: " + disk.getDeviceKey(), e);
         }
         try {
            setDestinationDatacenter(datastoreInfoMap.getParentDatacenterMoId(getDestinationDatastoreMoid()));
         } catch (Exception e) {
            log.warn("Unable to determine datastore's parent datacenter for disk: " + disk.getDeviceKey(), e);
         }
         setDestinationPath(disk.getDestination().path);
         setDestinationDiskFileName(disk.getDestination().fileName);

         // Only the extended path form carries a datastore cluster; with a plain path the cluster
         // id is left untouched.
         if (disk.getDestination() instanceof ExtendedDatastorePath) {
            ManagedObjectReference destinationDsCluster =
                  ((ExtendedDatastorePath) disk.getDestination()).getDsCluster();
            if (destinationDsCluster != null) {
               setDestinationDsClusterMoId(destinationDsCluster.getValue());
            }
         }
      }
      // Stored as the profile's unique-id string; a null profile is stored as null.
      setStorageProfileId(disk.getStorageProfileId());
      setContentId(disk.getContentId());
      setReplicatedDiskId(diskSpec.diskReplicationId);
      setCapacityInKb(diskSpec.capacityInKB);
      setSourceDiskFileName(diskSpec.sourceDiskFileName);
      setDiskUUID(diskSpec.sourceDiskUUID);
      setDestinationDiskType(diskSpec.destinationDiskType);
      setAdapterType(diskSpec.adapterType);

      // Encryption fields are written only when the spec has a disk key; otherwise any earlier
      // values remain.
      if (diskSpec.getVmDiskKey() != null) {
         setKeyId(diskSpec.getVmDiskKey().getKeyId());
         if(diskSpec.getVmDiskKey().getProviderId() != null) {
            setProviderKeyId(diskSpec.getVmDiskKey().getProviderId().getId());
         }
      }

      // The default value for offline copy is assumed to be true
      if (disk.getUseOfflineCopy() != null) {
         setOfflineCopy(disk.getUseOfflineCopy());
      } else {
         setOfflineCopy(true);
      }
      // Resetting these flags means the entity leaves this method as an active, non-excluded disk.
      setCreatedByHms(false);
      setExcluded(false);
      setRemovedFromSource(false);
      setRemovedOnTarget(false);
      setVm(vmEntity);
      // Maps a null spec value to false.
      checkAndSetSkipDiskUuidValidation(disk.getSkipDiskUuidValidation());
   }

   // Records only identity and ownership for a disk that is not replicated; placement and capacity
   // stay unset, and the disk counts as absent on the target.
   public void initExcluded(int deviceKey, String diskUuid, VirtualMachineEntity vmEntity) {
      setDeviceKey(deviceKey);
      setDiskUUID(diskUuid);
      setVm(vmEntity);
      setExcluded(true);
      setRemovedOnTarget(true);
   }

   public Boolean isNativeSnapshotSupported() {
      return isNativeSnapshotSupported;
   }

   public void setNativeSnapshotSupported(Boolean nativeSnapshotSupported) {
      isNativeSnapshotSupported = nativeSnapshotSupported;
   }

   public String getReplicatedDiskId() {
      return replicatedDiskId;
   }

   public void setReplicatedDiskId(String replicatedDiskId) {
      this.replicatedDiskId = replicatedDiskId;
   }

   public int getDeviceKey() {
      return deviceKey;
   }

   public void setDeviceKey(int deviceKey) {
      this.deviceKey = deviceKey;
   }

   public String getDestinationDsClusterMoId() {
      return destinationDsClusterMoId;
   }

   public void setDestinationDsClusterMoId(String destinationDsClusterMoId) {
      this.destinationDsClusterMoId = destinationDsClusterMoId;
   }

   public long getCapacityInKb() {
      return capacityInKb;
   }

   public void setCapacityInKb(long capacityInKb) {
      this.capacityInKb = capacityInKb;
   }

   // Computed on every call from capacityInKb and returned boxed; for example, 10 KB gives 10240.
   public Long getCapacityInBytes() {
      return capacityInKb * KB_SIZE;
   }

   public boolean isExcluded() {
      return isExcluded;
   }

   public void setExcluded(boolean isExcluded) {
      this.isExcluded = isExcluded;
   }

   public boolean isRemovedFromSource() {
      return isRemovedFromSource;
   }

   public void setRemovedFromSource(boolean isRemovedFromSource) {
      this.isRemovedFromSource = isRemovedFromSource;
   }

   public boolean isRemovedOnTarget() {
      return isRemovedOnTarget;
   }

   public void setRemovedOnTarget(boolean isRemovedOnTarget) {
      this.isRemovedOnTarget = isRemovedOnTarget;
   }

   public VirtualMachineEntity getVm() {
      return vm;
   }

   public void setVm(VirtualMachineEntity vm) {
      this.vm = vm;
   }

   public String getDestinationDatastoreMoid() {
      return destinationDatastoreMoid;
   }

   public void setDestinationDatastoreMoid(final String destinationDatastoreMoid) {
      this.destinationDatastoreMoid = destinationDatastoreMoid;
   }

   // Returns an empty string for a null path, so callers never have to check for null.
   public String getDestinationPath() {
      return destinationPath == null ? "" : destinationPath;
   }

   public void setDestinationPath(final String destinationPath) {
      this.destinationPath = destinationPath;
   }

   public String getDestinationDiskFileName() {
      return destinationDiskFileName;
   }

   public void setDestinationDiskFileName(final String destinationDiskFileName) {
      this.destinationDiskFileName = destinationDiskFileName;
   }

   // Converts the profile to its unique-id string for storage, keeping null as null.
   public void setStorageProfileId(ProfileId storageProfileId) {
      this.storageProfileId = (storageProfileId == null ? null : storageProfileId.getUniqueId());
   }

   // Stores an id string as given, for callers that already hold the persisted form.
   public void setStorageProfileId(String profileId) {
      this.storageProfileId = profileId;
   }

   // Returns the raw stored string, unlike getStorageProfileId, which wraps it.
   public String getStorageProfileIdentifier() {
      return storageProfileId;
   }

   // Builds a new ProfileId from the stored id on each call, or returns null when none is stored.
   public ProfileId getStorageProfileId() {
      return storageProfileId == null ? null : new ProfileId(storageProfileId);
   }

   public long getDbId() {
      return dbId;
   }

   public void setSourceDiskFileName(String sourceDiskFileName) {
      this.sourceDiskFileName = sourceDiskFileName;
   }

   public String getSourceDiskFileName() {
      return sourceDiskFileName;
   }

   public void setDiskUUID(String diskUUID) {
      this.diskUUID = diskUUID;
   }

   public String getDiskUUID() {
      return diskUUID;
   }

   public void setOfflineCopy(boolean isOfflineCopy) {
      this.isOfflineCopy = isOfflineCopy;
   }

   public boolean isOfflineCopy() {
      return isOfflineCopy;
   }

   public void setCreatedByHms(boolean isCreatedByHms) {
      this.isCreatedByHms = isCreatedByHms;
   }

   public boolean isCreatedByHms() {
      return isCreatedByHms;
   }

   public void setDestinationDiskType(String destinationDiskType) {
      this.destinationDiskType = destinationDiskType;
   }

   public String getDestinationDiskType() {
      return destinationDiskType;
   }

   // Returns null when no disk type is stored; otherwise ConfigHelper.DiskUtils maps the type.
   public String getAllocationType() {
      return destinationDiskType != null ? ConfigHelper.DiskUtils.getDiskAllocationType(destinationDiskType) : null;
   }

   public String getAdapterType() {
      return adapterType;
   }

   public void setAdapterType(String adapterType) {
      this.adapterType = adapterType;
   }

   // Treats an absent value as false so the primitive field always gets a defined value.
   public void checkAndSetSkipDiskUuidValidation(Boolean skipDiskUuidValidation) {
      if (skipDiskUuidValidation != null) {
         setSkipDiskUuidValidation(skipDiskUuidValidation.booleanValue());
      } else {
         setSkipDiskUuidValidation(false);
      }
   }

   public void setSkipDiskUuidValidation(boolean skipDiskUuidValidation) {
      this.skipDiskUuidValidation = skipDiskUuidValidation;
   }

   public boolean isSkipDiskUuidValidation() {
      return skipDiskUuidValidation;
   }

   public void setDestinationDatastoreUuid(String destinationDatastoreUuid) {
      this.destinationDatastoreUuid = destinationDatastoreUuid;
   }

   public String getDestinationDatastoreUuid() {
      return destinationDatastoreUuid;
   }

   public void setDestinationDatacenter(String destinationDatacenter) {
      this.destinationDatacenter = destinationDatacenter;
   }

   public String getDestinationDatacenter() {
      return destinationDatacenter;
   }

   // Rebuilds a Disk spec from the stored fields, reversing initReplicated for placement, profile,
   // offline copy, key, type, validation flag, capacity and replication id. The destination is
   // always an ExtendedDatastorePath, with null placement strings replaced by empty strings.
   // contentId, adapterType, the source fields and the encryption keys are not included.
   public Disk getDisk() {
      Disk hmsDisk = new Disk();
      final String moId = getDestinationDatastoreMoid() == null ? "" : getDestinationDatastoreMoid();
      final String fullPath = getDestinationPath() == null ? "" : getDestinationPath();
      final String fileName = getDestinationDiskFileName() == null ? "" : getDestinationDiskFileName();
      final String dsClusterRef = getDestinationDsClusterMoId();
      ExtendedDatastorePath destinationPath = new ExtendedDatastorePath();
      destinationPath.setDatastore(new MoRef<Datastore>(Datastore.class, moId));
      destinationPath.setPath(fullPath);
      destinationPath.setFileName(fileName);
      // The cluster reference stays null when no cluster id was stored, matching a destination
      // that had none.
      destinationPath.setDsCluster(dsClusterRef == null ? null : new MoRef<StoragePod>(StoragePod.class, dsClusterRef));

      hmsDisk.setDestination(destinationPath);
      hmsDisk.setStorageProfileId(getStorageProfileId());
      hmsDisk.setUseOfflineCopy(isOfflineCopy());
      hmsDisk.setDeviceKey(getDeviceKey());
      hmsDisk.setVirtualDiskType(getDestinationDiskType());
      hmsDisk.setSkipDiskUuidValidation(isSkipDiskUuidValidation());
      hmsDisk.setCapacityInKb(getCapacityInKb());
      hmsDisk.setReplicationDiskId(getReplicatedDiskId());
      return hmsDisk;
   }

   // Builds a new DiskIdent from this entity on each call.
   public DiskIdent getIdent() {
      return new DiskIdent(this);
   }

   // Builds a new DiskInfo from this entity on each call.
   public DiskInfo getDiskInfo() {
      return new DiskInfo(this);
   }

   // Includes the identity hash and the main spec fields; dbId, the datastore UUID, the datacenter
   // and the key ids are not shown.
   @Override
   public String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append(getClass().getName()).append("@").append(hashCode()).append(" : ");
      builder.append("replicatedDiskId=").append(replicatedDiskId);
      builder.append(", deviceKey=").append(deviceKey);
      builder.append(", sourceDiskFileName = ").append(sourceDiskFileName);
      builder.append(", diskUUID = ").append(diskUUID);
      builder.append(", destinationDatastoreMoid = ").append(destinationDatastoreMoid);
      builder.append(", destinationPath = ").append(destinationPath);
      builder.append(", destinationDiskFileName = ").append(destinationDiskFileName);
      builder.append(", storageProfileId = ").append(storageProfileId);
      builder.append(", capacityInKb = ").append(capacityInKb);
      builder.append(", isExcluded = ").append(isExcluded);
      builder.append(", destinationDiskType = ").append(destinationDiskType);
      builder.append(", adapterType = ").append(adapterType);
      builder.append(", isOfflineCopy = ").append(isOfflineCopy);
      builder.append(", vm = ").append(vm);
      return builder.toString();
   }

   // The DatastorePlacedObject methods from here on only forward to the destination getters and
   // setters, so both views always see the same values.
   @Override
   public String getDatastoreUuid() {
      return getDestinationDatastoreUuid();
   }

   @Override
   public String getDatastoreMoId() {
      return getDestinationDatastoreMoid();
   }

   @Override
   public String getFileName() {
      return getDestinationDiskFileName();
   }

   @Override
   public String getPath() {
      return getDestinationPath();
   }

   @Override
   public String getDatacenterName() {
      return getDestinationDatacenter();
   }

   @Override
   public void setDatastoreUUID(String newDatastoreUuid) {
      setDestinationDatastoreUuid(newDatastoreUuid);

   }

   @Override
   public void setDatastoreMoId(String newDatastoreMoId) {
      setDestinationDatastoreMoid(newDatastoreMoId);

   }

   @Override
   public void setFileName(String newFileName) {
      setDestinationDiskFileName(newFileName);
   }

   @Override
   public void setPath(String newPath) {
      setDestinationPath(newPath);
   }

   @Override
   public void setDatacenterName(String newDatacenterName) {
      setDestinationDatacenter(newDatacenterName);
   }
}
