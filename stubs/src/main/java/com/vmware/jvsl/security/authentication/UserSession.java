/* Stand-in for the security library's view of the user session a call runs for. */
package com.vmware.jvsl.security.authentication;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public interface UserSession {
   String getKey();

   String getUserName();

   String getLocale();

   ManagedObjectReference[] getRemoteServers();

   void setRemoteServers(ManagedObjectReference[] remoteServers);

   boolean isEligibleForOperation(String operationId);
}
