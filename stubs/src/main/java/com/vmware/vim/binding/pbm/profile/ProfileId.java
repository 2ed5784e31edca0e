/* Stand-in for the storage-policy service's generated API: ProfileId, written from its uses in this project. */
package com.vmware.vim.binding.pbm.profile;

public class ProfileId {
   public String uniqueId;

   public ProfileId() {
   }

   public ProfileId(String uniqueId) {
      this.uniqueId = uniqueId;
   }

   public String getUniqueId() {
      return uniqueId;
   }
   public void setUniqueId(String uniqueId) {
      this.uniqueId = uniqueId;
   }
}
