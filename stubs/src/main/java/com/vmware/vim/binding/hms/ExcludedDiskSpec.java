/* Stand-in for the replication server's generated API (hms): ExcludedDiskSpec, written from its uses in this project. */
package com.vmware.vim.binding.hms;

public class ExcludedDiskSpec {
   public int key;
   public boolean preserveReplicaDisk;

   public ExcludedDiskSpec() {
   }

   public ExcludedDiskSpec(int key, boolean preserveReplicaDisk) {
      this.key = key;
      this.preserveReplicaDisk = preserveReplicaDisk;
   }

   public int getKey() {
      return key;
   }
   public void setKey(int key) {
      this.key = key;
   }
   public boolean isPreserveReplicaDisk() {
      return preserveReplicaDisk;
   }
   public void setPreserveReplicaDisk(boolean preserveReplicaDisk) {
      this.preserveReplicaDisk = preserveReplicaDisk;
   }
}
