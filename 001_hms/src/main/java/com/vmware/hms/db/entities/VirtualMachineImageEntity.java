/*
 * Persists one VM's image as part of a group image and links it to the secondary VM that owns it.
 * Both of those links are required and indexed. The image owns its config file images and disk
 * images through inverse one-to-many lists; each child's vmImage field holds the foreign key, and
 * saving or removing the image cascades to its children. The storage profile is kept as its unique
 * id and rebuilt into a ProfileId when read.
 */
package com.vmware.hms.db.entities;

import com.vmware.vim.binding.pbm.profile.ProfileId;

import java.io.Serializable;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.ForeignKey;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

/**
 * Contains image for a particular VM at a particular point in time, as part of a group image.
 */

@Entity
@Table(name = "VmImageEntity",
      indexes = {
            @Index(name = "Idx_VMImg_GroupImg", columnList = "groupimage_dbid"),
            @Index(name = "Idx_VMImg_VM", columnList = "vm_movalue")
      })
public class VirtualMachineImageEntity extends BaseEntity implements Serializable {

   private static final long serialVersionUID = 1L;

   /**
    * DB ID
    */
   @Id
   @GeneratedValue
   private int dbId;

   /**
    * Id referring to the backup snapshot of the hms vm configuration at a particular point in time.
    */
   private String identSpecId;

   /**
    * The datastore uuid and path of the backup vm identity file
    */
   private String identSpecDatastoreUuid;
   // Together with identSpecDatastoreUuid above, this path locates the identity file of the
   // backup.
   @Column(length = ColumnLengthConstants.MAX_PATH_LEN)
   private String identSpecPathName;

   // Required column, so it must be set before the entity is persisted.
   @Column(nullable = false)
   private String datastoreMoId;

   /**
    * The profile ID used when creating this VMs image.
    */
   private String storageProfileId;

   // Each image belongs to exactly one group image; the Idx_VMImg_GroupImg index covers this join
   // column.
   @ManyToOne(optional = false)
   @JoinColumn(foreignKey = @ForeignKey(name = "FK_VMImg_GroupImg"))
   private GroupImageEntity groupImage;

   // The inverse side of the relationship, so adding to this list alone does not link a child; its
   // vmImage field must point here. Without orphan removal, dropping a child from the list does
   // not delete its row.
   @OneToMany(cascade = CascadeType.ALL, mappedBy = "vmImage")
   private List<ConfigFileImageEntity> configFiles;

   // Follows the same rules as configFiles: the link is owned by each child's vmImage field, and
   // removals from the list are not deleted automatically.
   @OneToMany(cascade = CascadeType.ALL, mappedBy = "vmImage")
   private List<DiskImageEntity> disks;

   // Required owner VM; the Idx_VMImg_VM index covers this join column.
   @ManyToOne(optional = false)
   @JoinColumn(foreignKey = @ForeignKey(name = "FK_VMImg_VM"))
   private SecondaryVirtualMachineEntity vm;

   public SecondaryVirtualMachineEntity getVm() {
      return vm;
   }

   public void setVm(SecondaryVirtualMachineEntity vm) {
      this.vm = vm;
   }

   public List<ConfigFileImageEntity> getConfigFiles() {
      return configFiles;
   }

   public void setConfigFiles(List<ConfigFileImageEntity> configFiles) {
      this.configFiles = configFiles;
   }

   public List<DiskImageEntity> getDisks() {
      return disks;
   }

   public void setDisks(List<DiskImageEntity> disks) {
      this.disks = disks;
   }

   // Assigned by the persistence provider on persist and has no setter. Until then it reads 0.
   public int getDbId() {
      return dbId;
   }

   public GroupImageEntity getGroupImage() {
      return groupImage;
   }

   public void setGroupImage(GroupImageEntity groupImage) {
      this.groupImage = groupImage;
   }

   public String getIdentSpecId() {
      return identSpecId;
   }

   public void setIdentSpecId(String identSpecId) {
      this.identSpecId = identSpecId;
   }

   public String getIdentSpecDatastoreUuid() {
      return identSpecDatastoreUuid;
   }

   public void setIdentSpecDatastoreUuid(String identSpecDatastoreUuid) {
      this.identSpecDatastoreUuid = identSpecDatastoreUuid;
   }

   public String getIdentSpecPathName() {
      return identSpecPathName;
   }

   public void setIdentSpecPathName(String identSpecPathName) {
      this.identSpecPathName = identSpecPathName;
   }

   public String getDatastoreMoId() {
      return datastoreMoId;
   }

   public void setDatastoreMoId(String datastoreMoId) {
      this.datastoreMoId = datastoreMoId;
   }

   /**
    * Sets storage profile ID associated with this entity
    */
   public void setStorageProfileId(ProfileId storageProfileId) {
      // Stores only the unique id; the getter below builds a new ProfileId on each call and
      // returns null when nothing is stored.
      this.storageProfileId = (storageProfileId == null ? null : storageProfileId.getUniqueId());
   }

   /**
    * Returns storage profile ID associated with this entity
    */
   public ProfileId getStorageProfileId() {
      return this.storageProfileId == null ? null : new ProfileId(this.storageProfileId);
   }
}
