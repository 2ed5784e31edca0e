/* Stand-in for the virtualization API binding type DatastoreNamespaceManager: managed object (interface with the calls the code makes) */

package com.vmware.vim.binding.vim;

public interface DatastoreNamespaceManager extends com.vmware.vim.binding.vmodl.ManagedObject {
   String ConvertNamespacePathToUuidPath(com.vmware.vim.binding.vmodl.ManagedObjectReference datacenter, String namespaceUrl);
   String CreateDirectory(com.vmware.vim.binding.vmodl.ManagedObjectReference datastore, String displayName, String policy, Long size);
   void DeleteDirectory(com.vmware.vim.binding.vmodl.ManagedObjectReference datacenter, String datastorePath);
}
