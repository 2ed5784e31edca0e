/* Stand-in for the replication server's generated API (hms): DiskBacking, written from its uses in this project. */
package com.vmware.vim.binding.hms;

public class DiskBacking {
   public DatastorePath diskPath;
   public int key;

   public DatastorePath getDiskPath() {
      return diskPath;
   }
   public void setDiskPath(DatastorePath diskPath) {
      this.diskPath = diskPath;
   }
   public int getKey() {
      return key;
   }
   public void setKey(int key) {
      this.key = key;
   }
}
