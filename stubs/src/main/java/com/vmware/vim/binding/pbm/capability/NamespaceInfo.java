/* Stand-in for the storage-policy service's generated API: NamespaceInfo, written from its uses in this project. */
package com.vmware.vim.binding.pbm.capability;

public class NamespaceInfo {
   public String namespace;

   public String getNamespace() {
      return namespace;
   }
   public void setNamespace(String namespace) {
      this.namespace = namespace;
   }
}
