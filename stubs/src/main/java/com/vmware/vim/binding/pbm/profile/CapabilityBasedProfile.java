/* Stand-in for the storage-policy service's generated API: CapabilityBasedProfile, written from its uses in this project. */
package com.vmware.vim.binding.pbm.profile;

public class CapabilityBasedProfile extends Profile {
   public CapabilityConstraints constraints;
   public ResourceType resourceType;

   public CapabilityConstraints getConstraints() {
      return constraints;
   }
   public void setConstraints(CapabilityConstraints constraints) {
      this.constraints = constraints;
   }
   public ResourceType getResourceType() {
      return resourceType;
   }
   public void setResourceType(ResourceType resourceType) {
      this.resourceType = resourceType;
   }

   public static enum ProfileCategoryEnum {
      REQUIREMENT;
   }
}
