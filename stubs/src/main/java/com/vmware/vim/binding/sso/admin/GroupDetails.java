/* Stand-in for the SSO admin API's group details data object. */
package com.vmware.vim.binding.sso.admin;

public class GroupDetails {
   public String description;

   public GroupDetails() {
   }

   public GroupDetails(String description) {
      this.description = description;
   }

   public String getDescription() {
      return description;
   }

   public void setDescription(String description) {
      this.description = description;
   }
}
