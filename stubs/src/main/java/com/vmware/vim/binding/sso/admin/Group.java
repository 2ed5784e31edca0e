/* Stand-in for the SSO admin API's group data object. */
package com.vmware.vim.binding.sso.admin;

import com.vmware.vim.binding.sso.PrincipalId;

public class Group {
   public PrincipalId id;
   public GroupDetails details;

   public PrincipalId getId() {
      return id;
   }

   public void setId(PrincipalId id) {
      this.id = id;
   }

   public GroupDetails getDetails() {
      return details;
   }

   public void setDetails(GroupDetails details) {
      this.details = details;
   }
}
