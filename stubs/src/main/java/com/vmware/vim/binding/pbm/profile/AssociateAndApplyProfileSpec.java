/* Stand-in for the storage-policy service's generated API: AssociateAndApplyProfileSpec, written from its uses in this project. */
package com.vmware.vim.binding.pbm.profile;

import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.vim.vm.DefinedProfileSpec;

public class AssociateAndApplyProfileSpec {
   public ServerObjectRef entity;
   public DefinedProfileSpec profile;

   public ServerObjectRef getEntity() {
      return entity;
   }
   public void setEntity(ServerObjectRef entity) {
      this.entity = entity;
   }
   public DefinedProfileSpec getProfile() {
      return profile;
   }
   public void setProfile(DefinedProfileSpec profile) {
      this.profile = profile;
   }
}
