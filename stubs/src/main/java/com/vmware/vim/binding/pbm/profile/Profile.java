/* Stand-in for the storage-policy service's generated API: Profile, written from its uses in this project. */
package com.vmware.vim.binding.pbm.profile;

public class Profile {
   public String name;
   public ProfileId profileId;
   public String uniqueId;

   public String getName() {
      return name;
   }
   public void setName(String name) {
      this.name = name;
   }
   public ProfileId getProfileId() {
      return profileId;
   }
   public void setProfileId(ProfileId profileId) {
      this.profileId = profileId;
   }
   public String getUniqueId() {
      return uniqueId;
   }
   public void setUniqueId(String uniqueId) {
      this.uniqueId = uniqueId;
   }
}
