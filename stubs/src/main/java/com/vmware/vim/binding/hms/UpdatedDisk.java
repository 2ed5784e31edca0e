/* Stand-in for the replication server's generated API (hms): UpdatedDisk, written from its uses in this project. */
package com.vmware.vim.binding.hms;

public class UpdatedDisk {
   public int deviceKey;
   public String uuid;

   public UpdatedDisk() {
   }

   public UpdatedDisk(int deviceKey, String uuid) {
      this.deviceKey = deviceKey;
      this.uuid = uuid;
   }

   public int getDeviceKey() {
      return deviceKey;
   }
   public void setDeviceKey(int deviceKey) {
      this.deviceKey = deviceKey;
   }
   public String getUuid() {
      return uuid;
   }
   public void setUuid(String uuid) {
      this.uuid = uuid;
   }
}
