/* Stand-in for the security library's snapshot of a user session logged in through SSO; it carries
 * the login handler that opens the user's connections with the delegated token. */
package com.vmware.jvsl.security.authentication;

import com.vmware.jvsl.sessions.net.impl.vc.LoginHandler;
import com.vmware.jvsl.sessions.net.impl.vc.LoginHandlerSupplier;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Calendar;

public class SsoUserSessionImpl extends UserSessionImpl implements LoginHandlerSupplier {
   private final LoginHandler loginHandler;

   public SsoUserSessionImpl(String key, String userName, Object fullName, Calendar loginTime,
         Calendar lastActiveTime, String locale, ManagedObjectReference[] remoteServers, String messageLocale,
         LoginHandler loginHandler, boolean loggedOut, String[] runningOps) {
      super(key, userName, fullName, loginTime, lastActiveTime, locale, remoteServers, messageLocale,
            loggedOut, runningOps);
      this.loginHandler = loginHandler;
   }

   @Override
   public LoginHandler getLoginHandler() {
      return loginHandler;
   }
}
