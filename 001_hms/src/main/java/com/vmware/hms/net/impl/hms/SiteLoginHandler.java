/*
 * Logs in to an HMS session manager as the site identified by the local HMS UUID, and logs out on
 * cleanup. doLogin keeps the session manager so that doCleanup can log out through it. Cleanup
 * before any login does nothing, and a failed logout is only logged.
 */
package com.vmware.hms.net.impl.hms;

import com.vmware.vim.binding.hms.SessionManager;
import com.vmware.vim.binding.hms.UserSession;

import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;

public class SiteLoginHandler implements LoginHandler {

   private final Logger log;
   private final String localHmsUuid;

   private SessionManager sessionManager;

   public SiteLoginHandler(String localHmsUuid, Logger log) {
      this.log = log;
      this.localHmsUuid = localHmsUuid;
   }

   public UserSession doLogin(SessionManager sm) throws InterruptedException,
         ExecutionException {

      this.sessionManager = sm;
      UserSession result = null;

      try {
         // loginSite gets null as its first argument. Every failure is wrapped in
         // ExecutionException, without any retry.
         result = sessionManager.loginSite(null, this.localHmsUuid);

      } catch (Exception e) {
         throw new ExecutionException(e);
      }

      return result;
   }

   public void doCleanup() throws InterruptedException, ExecutionException {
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
