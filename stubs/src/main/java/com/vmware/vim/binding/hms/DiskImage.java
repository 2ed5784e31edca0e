/* Stand-in for the replication server's generated API (hms): DiskImage, written from its uses in this project. */
package com.vmware.vim.binding.hms;

import com.vmware.vim.binding.pbm.profile.ProfileId;

public class DiskImage {
   public DatastorePath diskImagePath;
   public String id;
   public int primaryDiskDeviceKey;
   public ProfileId storageProfileId;

   public DiskImage() {
   }

   public DiskImage(String id, DatastorePath diskImagePath, ProfileId storageProfileId, int primaryDiskDeviceKey) {
      this.id = id;
      this.diskImagePath = diskImagePath;
      this.storageProfileId = storageProfileId;
      this.primaryDiskDeviceKey = primaryDiskDeviceKey;
   }

   public DatastorePath getDiskImagePath() {
      return diskImagePath;
   }
   public void setDiskImagePath(DatastorePath diskImagePath) {
      this.diskImagePath = diskImagePath;
   }
   public String getId() {
      return id;
   }
   public void setId(String id) {
      this.id = id;
   }
   public int getPrimaryDiskDeviceKey() {
      return primaryDiskDeviceKey;
   }
   public void setPrimaryDiskDeviceKey(int primaryDiskDeviceKey) {
      this.primaryDiskDeviceKey = primaryDiskDeviceKey;
   }
   public ProfileId getStorageProfileId() {
      return storageProfileId;
   }
   public void setStorageProfileId(ProfileId storageProfileId) {
      this.storageProfileId = storageProfileId;
   }
}
