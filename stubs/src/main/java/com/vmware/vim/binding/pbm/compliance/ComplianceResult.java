/* Stand-in for the storage-policy service's generated API: ComplianceResult, written from its uses in this project. */
package com.vmware.vim.binding.pbm.compliance;

import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.profile.ProfileId;

public class ComplianceResult {
   public ServerObjectRef entity;
   public ProfileId profile;

   public ServerObjectRef getEntity() {
      return entity;
   }
   public void setEntity(ServerObjectRef entity) {
      this.entity = entity;
   }
   public ProfileId getProfile() {
      return profile;
   }
   public void setProfile(ProfileId profile) {
      this.profile = profile;
   }
}
