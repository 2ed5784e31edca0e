/* Stand-in for the storage-policy service's generated API: CapabilityMetadata, written from its uses in this project. */
package com.vmware.vim.binding.pbm.capability;

public class CapabilityMetadata {

   public static class UniqueId {
      public String id;
      public String namespace;

      public String getId() {
         return id;
      }
      public void setId(String id) {
         this.id = id;
      }
      public String getNamespace() {
         return namespace;
      }
      public void setNamespace(String namespace) {
         this.namespace = namespace;
      }
   }
}
