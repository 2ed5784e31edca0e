/* Stand-in for the SSO admin API's principal management managed object. */
package com.vmware.vim.binding.sso.admin;

import com.vmware.vim.binding.sso.PrincipalId;
import com.vmware.vim.binding.vmodl.ManagedObject;

public interface PrincipalManagementService extends ManagedObject {
   PrincipalId createLocalSolutionUser(String userName, SolutionDetails details);

   PrincipalId updateLocalSolutionUserDetails(String userName, SolutionDetails details);

   void deleteLocalPrincipal(String principalName);

   PrincipalId createLocalGroup(String groupName, GroupDetails details);

   boolean addUserToLocalGroup(PrincipalId user, String groupName);
}
