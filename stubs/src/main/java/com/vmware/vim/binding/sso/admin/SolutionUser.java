/* Stand-in for the SSO admin API's solution user data object. */
package com.vmware.vim.binding.sso.admin;

import com.vmware.vim.binding.sso.PrincipalId;

public class SolutionUser {
   public PrincipalId id;
   public SolutionDetails details;

   public PrincipalId getId() {
      return id;
   }

   public void setId(PrincipalId id) {
      this.id = id;
   }

   public SolutionDetails getDetails() {
      return details;
   }

   public void setDetails(SolutionDetails details) {
      this.details = details;
   }
}
