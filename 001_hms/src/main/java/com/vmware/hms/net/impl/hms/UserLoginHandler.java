/*
 * Logs in to an HMS session manager by reusing a VC session id and user name from a
 * VcSessionProvider, and logs out on cleanup. doLogin tries the provider's locale first; if the
 * server rejects it as InvalidLocale, it retries once with no locale. An InvalidLogin becomes a
 * StaleConnectionHandler, and any other failure is wrapped in ExecutionException.
 */
package com.vmware.hms.net.impl.hms;

import com.vmware.jvsl.sessions.net.VcSessionProvider;
import com.vmware.jvsl.sessions.net.impl.StaleConnectionHandler;
import com.vmware.vim.binding.hms.SessionManager;
import com.vmware.vim.binding.hms.UserSession;
import com.vmware.vim.binding.vim.fault.InvalidLocale;
import com.vmware.vim.binding.vim.fault.InvalidLogin;

import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;

public class UserLoginHandler implements LoginHandler {

   private final Logger log;
   private final VcSessionProvider vcSession;

   private SessionManager sessionManager;

   public UserLoginHandler(VcSessionProvider session, Logger log) {
      this.vcSession = session;
      this.log = log;
   }

   public UserSession doLogin(SessionManager sm) throws InterruptedException, ExecutionException {
      this.sessionManager = sm;

      try {
         // Provider values are read at each login, so a reconnect uses whatever the provider
         // returns at that moment.
         return this.callLogin(this.vcSession.getLocaleId());
      } catch (ExecutionException e) {
         if (e.getCause() instanceof InvalidLocale) {
            return this.callLogin(null);
         } else {
            throw e;
         }
      }
   }

   private UserSession callLogin(String locale) throws ExecutionException {
      UserSession result = null;
      try {
         result = sessionManager.loginByVcSessionId(
               this.vcSession.getSessionId(),
               this.vcSession.getUsername(),
               locale);

      } catch (Exception e) {
         // The cause here is InvalidLogin rather than InvalidLocale, so doLogin does not retry and
         // the stale session data is reported upward.
         if (e instanceof InvalidLogin) {
            log.warn("Invalid login of a user connection. The login handler is working with stale login data.");
            throw new StaleConnectionHandler("Failed to login", e);
         }

         throw new ExecutionException(e);
      }

      return result;
   }

   public void doCleanup() throws InterruptedException, ExecutionException {
      // This is null until doLogin runs, so cleanup before any login does nothing. Logout errors
      // are logged and never rethrown.
      if (sessionManager != null) {
         try {
            log.info("sessionManager.logout");
            sessionManager.logout();
         } catch (Exception e) {
            log.warn("Could not perform logout", e);
         }
      }
   }
}
