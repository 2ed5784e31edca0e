/* Stand-in for the virtualization API binding type ExtensionManager: managed object (interface with the calls the code makes) */

package com.vmware.vim.binding.vim;

public interface ExtensionManager extends com.vmware.vim.binding.vmodl.ManagedObject {
   com.vmware.vim.binding.vim.Extension findExtension(String extensionKey);
   com.vmware.vim.binding.vim.Extension[] getExtensionList();
   com.vmware.vim.binding.vmodl.ManagedObjectReference[] queryManagedBy(String extensionKey);
   void unregisterExtension(String extensionKey);
   void findExtension(String extensionKey, com.vmware.vim.vmomi.core.Future<com.vmware.vim.binding.vim.Extension> f);
   void registerExtension(com.vmware.vim.binding.vim.Extension extension);
   void updateExtension(com.vmware.vim.binding.vim.Extension extension);
   void setCertificate(String extensionKey, String certificatePem);
}
