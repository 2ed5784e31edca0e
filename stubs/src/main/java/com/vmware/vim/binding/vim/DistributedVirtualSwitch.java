/* Stand-in for the virtualization API binding type DistributedVirtualSwitch: managed object (interface with the calls the code makes) */

package com.vmware.vim.binding.vim;

public interface DistributedVirtualSwitch extends com.vmware.vim.binding.vim.ManagedEntity {
   com.vmware.vim.binding.vim.DistributedVirtualSwitch.Summary getSummary();

   public static class Summary {
      public String uuid;
      public String getUuid() { return uuid; }
      public void setUuid(String uuid) { this.uuid = uuid; }
   }
}
