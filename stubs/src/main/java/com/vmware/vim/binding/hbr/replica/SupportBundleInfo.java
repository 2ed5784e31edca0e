/* Stand-in for the replication (HBR) server's generated API: SupportBundleInfo, written from its uses in this project. */
package com.vmware.vim.binding.hbr.replica;

public class SupportBundleInfo {
   public String key;
   public String md5;
   public long size;
   public String timestamp;

   public String getKey() {
      return key;
   }
   public void setKey(String key) {
      this.key = key;
   }
   public String getMd5() {
      return md5;
   }
   public void setMd5(String md5) {
      this.md5 = md5;
   }
   public long getSize() {
      return size;
   }
   public void setSize(long size) {
      this.size = size;
   }
   public String getTimestamp() {
      return timestamp;
   }
   public void setTimestamp(String timestamp) {
      this.timestamp = timestamp;
   }
}
