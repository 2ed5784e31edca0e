/*
 * Persists one disk belonging to a VM image record, and every row must reference a
 * VirtualMachineImageEntity. The disk is identified by an ident-spec id, datastore UUID and path
 * name, together with the datastore managed-object id and the device key. The storage profile is
 * kept as its unique-id string and converted to and from ProfileId by the accessors. The table is
 * indexed on the image foreign key to support lookups by image.
 */
package com.vmware.hms.db.entities;

import com.vmware.vim.binding.pbm.profile.ProfileId;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.ForeignKey;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * Entity that represents a VM's disk image on the target
 *
 */
@Entity
@Table(indexes = { @Index(name = "Idx_DiskImg_VMImg", columnList = "vmimage_dbid") })
public class DiskImageEntity extends BaseEntity implements Serializable {

   private static final long serialVersionUID = 1L;

   // Generated int key; this type uses int, while DiskEntity uses long.
   @Id
   @GeneratedValue
   private int dbId;

   private String identSpecId;
   private String identSpecDatastoreUuid;
   // Length 1880, the same as DiskEntity's destination path.
   @Column(length = ColumnLengthConstants.MAX_PATH_LEN)
   private String identSpecPathName;
   private String datastoreMoid;
   private String storageProfileId;
   // A primitive that is never null in Java; the column constraint keeps the schema in line with
   // that.
   @Column(nullable = false)
   private int deviceKey;

   // Mandatory parent, loaded eagerly by default since no fetch type is given.
   @ManyToOne(optional = false)
   @JoinColumn(foreignKey = @ForeignKey(name = "FK_DiskImg_VMImg"))
   private VirtualMachineImageEntity vmImage;

   public VirtualMachineImageEntity getVmImage() {
      return vmImage;
   }

   public void setVmImage(VirtualMachineImageEntity vmImage) {
      this.vmImage = vmImage;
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

   public void setDatastoreMoid(String datastoreMoid) {
      this.datastoreMoid = datastoreMoid;
   }

   public String getDatastoreMoid() {
      return datastoreMoid;
   }

   public int getDbId() {
      return dbId;
   }

   // Stores the profile's unique id, keeping null as null, the same way DiskEntity does.
   public void setStorageProfileId(ProfileId storageProfileId) {
      this.storageProfileId = (storageProfileId == null ? null : storageProfileId.getUniqueId());
   }

   // Wraps the stored id in a new ProfileId on each call.
   public ProfileId getStorageProfileId() {
      return storageProfileId == null ? null : new ProfileId(storageProfileId);
   }

   public int getDeviceKey() {
      return deviceKey;
   }

   public void setDeviceKey(int deviceKey) {
      this.deviceKey = deviceKey;
   }
}
