/* Stand-in for the storage-policy service's generated API: PropertyInstance, written from its uses in this project. */
package com.vmware.vim.binding.pbm.capability;

public class PropertyInstance {
   public String id;

   public String getId() {
      return id;
   }
   public void setId(String id) {
      this.id = id;
   }
}
