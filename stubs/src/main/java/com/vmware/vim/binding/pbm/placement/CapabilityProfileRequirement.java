/* Stand-in for the storage-policy service's generated API: CapabilityProfileRequirement, written from its uses in this project. */
package com.vmware.vim.binding.pbm.placement;

import com.vmware.vim.binding.pbm.profile.ProfileId;

public class CapabilityProfileRequirement extends Requirement {
   public ProfileId profileId;

   public ProfileId getProfileId() {
      return profileId;
   }
   public void setProfileId(ProfileId profileId) {
      this.profileId = profileId;
   }
}
