/*
 * Persists one group image: its identifier, image flags, timestamp, the group instance it belongs
 * to, and its VM images. Four HBR and HMS identifiers are transient: they travel with the object
 * in memory but are never stored, so they are null after a load.
 */
package com.vmware.hms.db.entities;

import java.io.Serializable;
import java.util.List;
import java.util.UUID;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Transient;

@Entity
public class GroupImageEntity extends BaseEntity implements Serializable {

   /**
    * Generated surrogate key; the string id below is a separate, required identifier.
    */
   @Id
   @GeneratedValue
   private int dbId;
   @Column(nullable = false)
   private String id;
   @Column(nullable = false)
   private boolean isTestBubbleImage;
   @Column(nullable = false)
   private boolean isSnapshotPITImages;
   @Column(nullable = false)
   private String timestamp;
   @Column(nullable = false)
   private String groupInstanceId;
   /**
    * The inverse side of the link: each VirtualMachineImageEntity's groupImage field owns it, so a
    * list set here is saved only for images that point back at this entity; cascade ALL persists
    * and removes them with it.
    */
   @OneToMany(cascade = CascadeType.ALL, mappedBy = "groupImage")
   private List<VirtualMachineImageEntity> vmImages;
   /**
    * Transient, like the three fields after it: it is lost after a database round trip and must be
    * set again by the caller.
    */
   @Transient
   private UUID hbrServerUUID;
   @Transient
   private String hbrGroupImageMoId;
   @Transient
   private String hbrServerInstanceId;
   @Transient
   private String hmsGroupMoId;

   private static final long serialVersionUID = 1L;

   public GroupImageEntity() {
      super();
   }

   public GroupImageEntity(String id,
                           boolean isTestBubbleImage,
                           boolean isSnapshotPITImages,
                           String timestamp,
                           String groupInstanceId,
                           List<VirtualMachineImageEntity> vmImages,
                           UUID hbrServerUUID,
                           String hbrGroupImageMoId,
                           String hbrServerInstanceId,
                           String hmsGroupMoId) {
      super();
      this.id = id;
      this.isTestBubbleImage = isTestBubbleImage;
      this.isSnapshotPITImages = isSnapshotPITImages;
      this.timestamp = timestamp;
      this.groupInstanceId = groupInstanceId;
      // Stores the list by reference; the transient identifiers set below are kept only in this
      // object.
      this.vmImages = vmImages;
      this.hbrServerUUID = hbrServerUUID;
      this.hbrGroupImageMoId = hbrGroupImageMoId;
      this.hbrServerInstanceId = hbrServerInstanceId;
      this.hmsGroupMoId = hmsGroupMoId;
   }

   public int getDbId() {
      return this.dbId;
   }

   public void setDbId(int dbId) {
      this.dbId = dbId;
   }

   public String getId() {
      return this.id;
   }

   public void setId(String id) {
      this.id = id;
   }

   public List<VirtualMachineImageEntity> getVmImages() {
      return this.vmImages;
   }

   public void setVmImages(List<VirtualMachineImageEntity> vmImages) {
      this.vmImages = vmImages;
   }

   public boolean isTestBubbleImage() {
      return this.isTestBubbleImage;
   }

   public void setTestBubbleImage(boolean isTestBubbleImage) {
      this.isTestBubbleImage = isTestBubbleImage;
   }

   public boolean isSnapshotPITImages() {
      return isSnapshotPITImages;
   }

   public void setSnapshotPITImages(boolean isSnapshotPITImages) {
      this.isSnapshotPITImages = isSnapshotPITImages;
   }

   public void setTimestamp(String timestamp) {
      this.timestamp = timestamp;
   }

   public String getTimestamp() {
      return this.timestamp;
   }

   public String getGroupInstanceId() {
      return this.groupInstanceId;
   }

   public void setGroupInstanceId(String groupInstanceId) {
      this.groupInstanceId = groupInstanceId;
   }

   public UUID getHbrServerUUID() {
      return this.hbrServerUUID;
   }

   public void setHbrServerUUID(UUID hbrServerUUID) {
      this.hbrServerUUID = hbrServerUUID;
   }

   public String getHbrGroupImageMoId() {
      return this.hbrGroupImageMoId;
   }

   public void setHbrGroupImageMoId(String hbrGroupImageMoId) {
      this.hbrGroupImageMoId = hbrGroupImageMoId;
   }

   public String getHbrServerInstanceId() {
      return this.hbrServerInstanceId;
   }

   public void setHbrServerInstanceId(String hbrServerInstanceId) {
      this.hbrServerInstanceId = hbrServerInstanceId;
   }

   public String getHmsGroupMoId() {
      return this.hmsGroupMoId;
   }

   public void setHmsGroupMoId(String hmsGroupMoId) {
      this.hmsGroupMoId = hmsGroupMoId;
   }
}
