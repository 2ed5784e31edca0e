/*
 * Logs in to a peer session manager with a delegated token and a locale, and logs out again on
 * cleanup. If the server rejects the locale, doLogin retries once with no locale. doLogin keeps
 * the session manager so that doCleanup can log out through it. A rejected token becomes a
 * StaleConnectionHandler; any other failure is wrapped in ExecutionException.
 */
package com.vmware.hms.net.impl.hms;

import com.vmware.jvsl.sessions.net.impl.StaleConnectionHandler;
import com.vmware.vim.binding.hms.SessionManager;
import com.vmware.vim.binding.hms.UserSession;
import com.vmware.vim.binding.vim.fault.InvalidLocale;
import com.vmware.vim.binding.vim.fault.InvalidLogin;

import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PeerLoginByTokenHandler implements LoginHandler {

   private static final Logger log = LoggerFactory
         .getLogger(PeerLoginByTokenHandler.class);

   private final String token;
   private final String locale;
   /**
    * Volatile, so a session manager set by doLogin is visible to a doCleanup that runs on another
    * thread.
    */
   private volatile SessionManager sessionManager;

   public PeerLoginByTokenHandler(String token, String locale) {
      this.token = token;
      this.locale = locale;
   }

   @Override
   public UserSession doLogin(SessionManager sm) throws InterruptedException, ExecutionException {
      this.sessionManager = sm;

      try {
         return callLogin(locale);
      } catch (ExecutionException e) {
         // Only an InvalidLocale cause is retried. If the retry fails, its exception leaves
         // doLogin as is.
         if (e.getCause() instanceof InvalidLocale) {
            return callLogin(null);
         } else {
            throw e;
         }
      }
   }

   private UserSession callLogin(String locale) throws ExecutionException {
      try {
         return sessionManager.remoteLoginPeerByToken(this.token, locale);
      } catch (Exception e) {
         // The cause here is InvalidLogin rather than InvalidLocale, so doLogin never retries this
         // failure.
         if(e instanceof InvalidLogin) {
            log.warn("Invalid token. The login handler is working with stale login data.");
            throw new StaleConnectionHandler("Failed to login", e);
         }
         throw new ExecutionException(e);
      }
   }

   @Override
   public void doCleanup() throws InterruptedException, ExecutionException {
      // This stays null until doLogin runs, so cleanup before any login does nothing. Logout
      // errors are only logged.
      if(sessionManager != null) {
         try {
            log.info("sessionManager.logout");
            sessionManager.logout();
         } catch (Exception e) {
            log.warn("Could not perform logout", e);
         }
      }
   }
}
