/* Stand-in for the replication (HBR) server's generated API: DiskImage, written from its uses in this project. */
package com.vmware.vim.binding.hbr.replica;

public class DiskImage {
   public IdentSpec diskIdent;

   public IdentSpec getDiskIdent() {
      return diskIdent;
   }
   public void setDiskIdent(IdentSpec diskIdent) {
      this.diskIdent = diskIdent;
   }
}
