/* Stand-in for the replication server's generated API (hms): Disk, written from its uses in this project. */
package com.vmware.vim.binding.hms;

import com.vmware.vim.binding.pbm.profile.ProfileId;

public class Disk {
   public Long capacityInKb;
   public String contentId;
   public DatastorePath destination;
   public int deviceKey;
   public String diskIdent;
   public String replicationDiskId;
   public Boolean skipDiskUuidValidation;
   public ProfileId storageProfileId;
   public Boolean useOfflineCopy;
   public String virtualDiskType;

   public Disk() {
   }

   public Disk(int deviceKey, DatastorePath destination, ProfileId storageProfileId, Boolean useOfflineCopy, String virtualDiskType, String replicationDiskId, String contentId, String diskIdent, Boolean skipDiskUuidValidation) {
      this.deviceKey = deviceKey;
      this.destination = destination;
      this.storageProfileId = storageProfileId;
      this.useOfflineCopy = useOfflineCopy;
      this.virtualDiskType = virtualDiskType;
      this.replicationDiskId = replicationDiskId;
      this.contentId = contentId;
      this.diskIdent = diskIdent;
      this.skipDiskUuidValidation = skipDiskUuidValidation;
   }

   public Long getCapacityInKb() {
      return capacityInKb;
   }
   public void setCapacityInKb(Long capacityInKb) {
      this.capacityInKb = capacityInKb;
   }
   public String getContentId() {
      return contentId;
   }
   public void setContentId(String contentId) {
      this.contentId = contentId;
   }
   public DatastorePath getDestination() {
      return destination;
   }
   public void setDestination(DatastorePath destination) {
      this.destination = destination;
   }
   public int getDeviceKey() {
      return deviceKey;
   }
   public void setDeviceKey(int deviceKey) {
      this.deviceKey = deviceKey;
   }
   public String getDiskIdent() {
      return diskIdent;
   }
   public void setDiskIdent(String diskIdent) {
      this.diskIdent = diskIdent;
   }
   public String getReplicationDiskId() {
      return replicationDiskId;
   }
   public void setReplicationDiskId(String replicationDiskId) {
      this.replicationDiskId = replicationDiskId;
   }
   public Boolean getSkipDiskUuidValidation() {
      return skipDiskUuidValidation;
   }
   public Boolean isSkipDiskUuidValidation() {
      return skipDiskUuidValidation;
   }
   public void setSkipDiskUuidValidation(Boolean skipDiskUuidValidation) {
      this.skipDiskUuidValidation = skipDiskUuidValidation;
   }
   public ProfileId getStorageProfileId() {
      return storageProfileId;
   }
   public void setStorageProfileId(ProfileId storageProfileId) {
      this.storageProfileId = storageProfileId;
   }
   public Boolean getUseOfflineCopy() {
      return useOfflineCopy;
   }
   public Boolean isUseOfflineCopy() {
      return useOfflineCopy;
   }
   public void setUseOfflineCopy(Boolean useOfflineCopy) {
      this.useOfflineCopy = useOfflineCopy;
   }
   public String getVirtualDiskType() {
      return virtualDiskType;
   }
   public void setVirtualDiskType(String virtualDiskType) {
      this.virtualDiskType = virtualDiskType;
   }
}
