/* Stand-in for the virtualization API binding type vm.device.VirtualDiskOption: data object (plain bean) */

package com.vmware.vim.binding.vim.vm.device;

public class VirtualDiskOption {

   public static enum DiskMode {
      persistent, nonpersistent, undoable, independent_persistent, independent_nonpersistent, append;
   }
}
