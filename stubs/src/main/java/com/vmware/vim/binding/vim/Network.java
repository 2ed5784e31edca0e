/* Stand-in for the virtualization API binding type Network: managed object (interface with the calls the code makes) */

package com.vmware.vim.binding.vim;

public interface Network extends com.vmware.vim.binding.vim.ManagedEntity {
   com.vmware.vim.binding.vim.Network.Summary getSummary();

   public static class Summary {
      public com.vmware.vim.binding.vmodl.ManagedObjectReference network;
      public String name;
      public com.vmware.vim.binding.vmodl.ManagedObjectReference getNetwork() { return network; }
      public void setNetwork(com.vmware.vim.binding.vmodl.ManagedObjectReference network) { this.network = network; }
      public String getName() { return name; }
      public void setName(String name) { this.name = name; }
   }
}
