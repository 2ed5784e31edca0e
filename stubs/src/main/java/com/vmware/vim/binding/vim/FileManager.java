/* Stand-in for the virtualization API binding type FileManager: managed object (interface with the calls the code makes) */

package com.vmware.vim.binding.vim;

public interface FileManager extends com.vmware.vim.binding.vmodl.ManagedObject {
   com.vmware.vim.binding.vmodl.ManagedObjectReference delete(com.vmware.vim.binding.vmodl.ManagedObjectReference datacenter, String datastorePath, String fileType);
   void makeDirectory(String name, com.vmware.vim.binding.vmodl.ManagedObjectReference datacenter, Boolean createParentDirectories);

   public static enum FileType {
      File, VirtualDisk;
   }
}
