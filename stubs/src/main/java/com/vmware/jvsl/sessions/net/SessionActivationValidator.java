/* Stand-in for the session library's validator that binds the user session of each incoming call to
 * the thread that runs it (ThreadLocalStorage), or clears it for calls without a session. */
package com.vmware.jvsl.sessions.net;

import com.vmware.jvsl.security.authentication.UserSessionLookup;
import com.vmware.vim.vmomi.server.Activation;
import com.vmware.vim.vmomi.server.ActivationValidator;

public class SessionActivationValidator implements ActivationValidator {
   private final UserSessionLookup sessionLookup;

   public SessionActivationValidator(UserSessionLookup sessionLookup) {
      this.sessionLookup = sessionLookup;
   }

   @Override
   public void validate(Activation activation, ActivationValidator.Future future) {
      try {
         ThreadLocalStorage.setSession(sessionLookup.findUserSession(activation));
         if (activation.getRequest() != null) {
            ThreadLocalStorage.setRequestContext(activation.getRequest().getRequestContext());
         }
         future.setValid();
      } catch (RuntimeException e) {
         future.setFault(e);
      }
   }
}
