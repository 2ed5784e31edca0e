/* Stand-in for the virtualization API binding type VirtualMachine: managed object (interface with the calls the code makes) */

package com.vmware.vim.binding.vim;

/**
 * The public VirtualMachine also offers calls such as creating snapshots, migrating and cloning,
 * which are not declared here.
 */
public interface VirtualMachine extends com.vmware.vim.binding.vim.ManagedEntity {
   com.vmware.vim.binding.vim.vm.ConfigInfo getConfig();
   com.vmware.vim.binding.vmodl.ManagedObjectReference[] getDatastore();
   com.vmware.vim.binding.vim.vm.GuestInfo getGuest();
   com.vmware.vim.binding.vim.vm.FileLayoutEx getLayoutEx();
   com.vmware.vim.binding.vim.vm.RuntimeInfo getRuntime();
   com.vmware.vim.binding.vmodl.ManagedObjectReference powerOff();
   com.vmware.vim.binding.vmodl.ManagedObjectReference reconfigure(com.vmware.vim.binding.vim.vm.ConfigSpec spec);
   void reload();
   com.vmware.vim.binding.vmodl.ManagedObjectReference reloadFromPath(String configurationPath);
   com.vmware.vim.binding.vmodl.ManagedObjectReference removeAllSnapshots(Boolean consolidate);
   void unregister();
   com.vmware.vim.binding.vmodl.ManagedObjectReference powerOn(com.vmware.vim.binding.vmodl.ManagedObjectReference host);
   void shutdownGuest();

   public static enum PowerState {
      poweredOff, poweredOn, suspended;
   }

   public static enum ConnectionState {
      connected, disconnected, orphaned, inaccessible, invalid;
   }
}
