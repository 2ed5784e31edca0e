/* Stand-in for the SSO admin API's role management managed object. */
package com.vmware.vim.binding.sso.admin;

import com.vmware.vim.binding.sso.PrincipalId;
import com.vmware.vim.binding.vmodl.ManagedObject;

public interface RoleManagementService extends ManagedObject {
   enum Role {
      GuestUser, RegularUser, Administrator
   }

   enum WSTrustRole {
      ActAsUser
   }

   boolean setRole(PrincipalId principal, String role);

   boolean grantWSTrustRole(PrincipalId principal, String role);
}
