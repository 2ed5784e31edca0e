/*
 * Persists, through JPA, one disk of a virtual machine replicated by an HBR server, keyed by a
 * generated database id. Each row records the HBR server, VM and disk ids, where the disk sits on
 * a datastore, and the replication it belongs to; the table allows at most one row per
 * replicationId. Rows are built with the full constructor, and only some fields have setters
 * afterwards. getVmMoRef and getDiskMoRef turn the stored ids into managed object references.
 */
package com.vmware.hms.replica;

import com.vmware.hms.db.entities.BaseEntity;
import com.vmware.jvsl.util.MoRef;
import com.vmware.vim.binding.hbr.replica.Disk;
import com.vmware.vim.binding.hbr.replica.VirtualMachine;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

/**
 * The unique constraint makes a second row with an existing replicationId fail on insert or
 * update.
 */
@Entity
@Table(
      uniqueConstraints = @UniqueConstraint(
            name = "UK_HbrDisk_Replication",
            columnNames={"replicationId"}))

public class HbrDiskEntity extends BaseEntity
{

   // Because @Id sits on a field, JPA reads and writes the fields directly rather than going
   // through the getters and setters.
   @Id
   @GeneratedValue(strategy = GenerationType.AUTO)
   private int dbId;

   @Column(length = 512)
   private String groupId;

   // 36 characters fits a UUID in its standard hyphenated text form.
   @Column(nullable = false, length = 36)
   private String hbrServerUuid;

   @Column(nullable = false)
   private String vmMoId;

   @Column(nullable = false)
   private String diskMoId;

   @Column(nullable = false)
   private String datastoreMoId;

   @Column(length = 1880)
   private String datastorePath;

   private String fileName;

   // Starts false in both constructors; within this class, only setDiskRemovedFromHbr changes it.
   private boolean isDiskRemovedFromHbr;

   private boolean isOfflineCopy;

   private String storageProfileId;

   @Column(nullable = false)
   private String replicationId;

   // A primitive int, so an unset key is stored as 0, not as null.
   @Column(nullable = false)
   private int deviceKey;

   public String getVmMoId() {
      return vmMoId;
   }

   public void setVmMoId(String moIdVm) {
      this.vmMoId = moIdVm;
   }

   public String getDiskMoId() {
      return diskMoId;
   }

   public void setDiskMoId(String moIdDisk) {
      this.diskMoId = moIdDisk;
   }

   public String getHbrServerUuid() {
      return hbrServerUuid;
   }

   public void setHbrServerUuid(String hbrServerUuid) {
      this.hbrServerUuid = hbrServerUuid;
   }

   public int getDbId() {
      return dbId;
   }

   public boolean isOfflineCopy()
   {
      return isOfflineCopy;
   }

   public boolean isDiskRemovedFromHbr()
   {
       return isDiskRemovedFromHbr;
   }

   public void setDiskRemovedFromHbr(boolean isDiskRemovedFromHbr)
   {
      this.isDiskRemovedFromHbr = isDiskRemovedFromHbr;
   }

   public String getDatastoreMoId() {
      return datastoreMoId;
   }

   public void setDatastoreMoId(String datastoreMoId) {
      this.datastoreMoId = datastoreMoId;
   }

   public String getDatastorePath() {
      return datastorePath;
   }

   public void setDatastorePath(String datastorePath) {
      this.datastorePath = datastorePath;
   }

   public String getFileName() {
      return fileName;
   }

   public void setFileName(String fileName) {
      this.fileName = fileName;
   }

   public String getReplicationId() {
      return replicationId;
   }

   public void setReplicationId(String replicationId) {
      this.replicationId = replicationId;
   }

   public int getDeviceKey() {
      return deviceKey;
   }

   public void setDeviceKey(int deviceKey) {
      this.deviceKey = deviceKey;
   }


   public ManagedObjectReference getVmMoRef()
   {
      // A new reference is built on each call from vmMoId, typed as the HBR replica
      // VirtualMachine.
      return new MoRef(VirtualMachine.class, vmMoId);
   }

   public ManagedObjectReference getDiskMoRef()
   {
      // A new reference is built on each call from diskMoId, typed as the HBR replica Disk.
      return new MoRef(Disk.class, diskMoId);
   }

   public String getGroupId()
   {
      return groupId;
   }

   public String getStorageProfileId()
   {
       return storageProfileId;
   }

   // No-argument constructor that JPA uses to create instances when it loads rows.
   public HbrDiskEntity() {
   }

   // groupId, isOfflineCopy and storageProfileId have no setters, so in this class's code they can
   // be set only here; the moIdVm and moIdDisk parameters fill vmMoId and diskMoId.
   public HbrDiskEntity(String groupId, String moIdVm, String moIdDisk,
         String hbrServerUuid, String datastoreMoId, String datastorePath,
         String fileName , boolean isOfflineCopy,
         String replicationId, int deviceKey, String storageProfileId) {
      super();

      this.groupId = groupId;
      this.vmMoId = moIdVm;
      this.diskMoId = moIdDisk;
      this.hbrServerUuid = hbrServerUuid;
      this.datastoreMoId = datastoreMoId;
      this.datastorePath = datastorePath;
      this.fileName = fileName;
      this.isOfflineCopy = isOfflineCopy;
      this.replicationId = replicationId;
      this.deviceKey = deviceKey;
      this.storageProfileId = storageProfileId;
   }

   @Override
   public String toString() {
      // Labels the datastore fields as placeholder ones; replicationId, deviceKey and dbId are not
      // printed.
      StringBuilder objString = new StringBuilder(80);
      objString.append(getClass().getCanonicalName())
            .append(" : groupId = ")
            .append(groupId)
            .append(", HBR UUID = ")
            .append(hbrServerUuid)
            .append(", HBR VM = ")
            .append(vmMoId)
            .append(", HBR disk = ")
            .append(diskMoId)
            .append(", placeholder Datastore MoId = ")
            .append(datastoreMoId)
            .append(", placeholder Datastore path = ")
            .append(datastorePath)
            .append(", placeholder filename = ")
            .append(fileName)
            .append(", placeholder isOfflineCopy = ")
            .append(isOfflineCopy)
            .append(", isDiskRemovedFromHbr = ")
            .append(isDiskRemovedFromHbr)
            .append(", storageProfileId = ")
            .append(storageProfileId);
      return objString.toString();
   }

}
