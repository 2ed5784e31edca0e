/*
 * Login handler that does nothing: doLogin returns null without touching the session manager, and
 * doCleanup has no effect.
 */
package com.vmware.hms.net.impl.hms;

import com.vmware.vim.binding.hms.SessionManager;
import com.vmware.vim.binding.hms.UserSession;

import java.util.concurrent.ExecutionException;

public class AnonymousLoginHandler implements LoginHandler {

   public UserSession doLogin(SessionManager sm) throws InterruptedException, ExecutionException {
      return null;
   }

   public void doCleanup() throws InterruptedException, ExecutionException {
   }

}
