/* Stand-in for the security library's session of work the server does on its own behalf (no user). */
package com.vmware.jvsl.security.authentication;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class SystemSession implements UserSession {
   public static final String SYSTEM_KEY = "system";
   public static final String SYSTEM_USER = "system";

   private ManagedObjectReference[] remoteServers;

   @Override
   public String getKey() {
      return SYSTEM_KEY;
   }

   @Override
   public String getUserName() {
      return SYSTEM_USER;
   }

   @Override
   public String getLocale() {
      return null;
   }

   @Override
   public ManagedObjectReference[] getRemoteServers() {
      return remoteServers;
   }

   @Override
   public void setRemoteServers(ManagedObjectReference[] remoteServers) {
      this.remoteServers = remoteServers;
   }

   /** The server may run every operation for itself. */
   @Override
   public boolean isEligibleForOperation(String operationId) {
      return true;
   }
}
