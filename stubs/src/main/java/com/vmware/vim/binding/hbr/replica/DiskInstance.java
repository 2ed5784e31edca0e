/* Stand-in for the replication (HBR) server's generated API: DiskInstance, written from its uses in this project. */
package com.vmware.vim.binding.hbr.replica;

public class DiskInstance {
   public IdentSpec id;

   public IdentSpec getId() {
      return id;
   }
   public void setId(IdentSpec id) {
      this.id = id;
   }
}
