/* Stand-in for the virtualization API binding type vm.DefinedProfileSpec: data object (plain bean) */

package com.vmware.vim.binding.vim.vm;

public class DefinedProfileSpec extends com.vmware.vim.binding.vim.vm.ProfileSpec {
   public String profileId;
   public String getProfileId() { return profileId; }
   public void setProfileId(String profileId) { this.profileId = profileId; }
}
