/* Stand-in for the storage-policy service's generated API: ResourceType, written from its uses in this project. */
package com.vmware.vim.binding.pbm.profile;

public class ResourceType {
   public String resourceType;

   public ResourceType() {
   }

   public ResourceType(String resourceType) {
      this.resourceType = resourceType;
   }

   public String getResourceType() {
      return resourceType;
   }
   public void setResourceType(String resourceType) {
      this.resourceType = resourceType;
   }
}
