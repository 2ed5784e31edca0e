/* Stand-in for the storage-policy service's generated API: DefaultProfileInfo, written from its uses in this project. */
package com.vmware.vim.binding.pbm.profile;

public class DefaultProfileInfo {
   public Profile defaultProfile;

   public Profile getDefaultProfile() {
      return defaultProfile;
   }
   public void setDefaultProfile(Profile defaultProfile) {
      this.defaultProfile = defaultProfile;
   }
}
