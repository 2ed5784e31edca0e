/*
 * Logs a user in for the local process and binds the resulting session to the current thread. It
 * first refuses if the thread's existing session is still registered with SessionManagerInternal.
 */
package com.vmware.hms.security.authentication;

import com.vmware.jvsl.security.authentication.UserSession;
import com.vmware.jvsl.sessions.net.ThreadLocalStorage;
import com.vmware.vim.binding.hms.fault.AlreadyLoggedIn;
import com.vmware.vim.binding.hms.fault.CannotVerifyCredentialsFault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;

/**
 * A simple wrapper for {@link SessionManagerInternal} that refuses to log in
 * when the current thread already belongs to a logged-in session.
 */
@Configurable
public class LocalSessionManager {

   @Autowired
   private SessionManagerInternal hmsSessionManager;

   public void login(String vcSessionId, String userName)
      throws CannotVerifyCredentialsFault,
      AlreadyLoggedIn {
      // This check runs before the login call, so a rejected attempt never creates a session or
      // changes the thread binding.
      checkLocalVcAdminNotLoggedIn();

      HmsUserSession userSession = hmsSessionManager.login(vcSessionId, userName, false, null);

      // Bind the new session to the current thread.
      ThreadLocalStorage.setSession(userSession);
   }

   /**
    * A thread session that the manager can no longer find by key does not block login. Only a
    * session that is still registered leads to the AlreadyLoggedIn fault, which the manager builds
    * from that old session.
    */
   public void checkLocalVcAdminNotLoggedIn()
      throws AlreadyLoggedIn {
      UserSession userSession = ThreadLocalStorage.getSession();
      if (userSession != null) {
         HmsUserSession oldSession = hmsSessionManager.findHmsUserSession(userSession.getKey());
         if (oldSession != null) {
            throw hmsSessionManager.getAlreadyLoggedInFault(oldSession);
         }
      }
   }
}
