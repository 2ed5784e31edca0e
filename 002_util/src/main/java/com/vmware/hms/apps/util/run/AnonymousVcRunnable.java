/*
 * Base for VC closures that connect without credentials: the constructor wires in a login whose
 * authentication step returns null instead of a session, and cleanup is overridden to do nothing.
 */
package com.vmware.hms.apps.util.run;

import com.vmware.jvsl.run.VcLogin;
import com.vmware.jvsl.run.VcRunnable;
import com.vmware.vim.binding.vim.SessionManager;
import com.vmware.vim.binding.vim.UserSession;

/**
 * A anonymous VcRunnable wrapped for convenience.
 */
public abstract class AnonymousVcRunnable extends VcRunnable {

   public AnonymousVcRunnable(String host, int port) {
      super(new AnonymousLogin(host, port));
   }

   /**
    * Do nothing since we didn't authenticate in run()
    */
   @Override
   protected void cleanup() throws Exception {
   }

   /**
    * Protected and static so other runnables in this package can reuse it as their login.
    */
   protected static class AnonymousLogin extends VcLogin {
      public AnonymousLogin(String host, int port) {
         super(host, port);
      }

      @Override
      protected UserSession authenticate(SessionManager sm) throws Exception {
         return null;
      }
   }
}
