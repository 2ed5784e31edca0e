/* Stand-in for the security library's per-call check: granted methods pass, every other call needs an
 * authenticated user session and, when its method names a privilege, that privilege on the target. */
package com.vmware.jvsl.security.authorization;

import com.vmware.jvsl.security.authentication.UserSessionLookup;
import com.vmware.vim.binding.vim.fault.NotAuthenticated;
import com.vmware.vim.vmomi.server.Activation;
import com.vmware.vim.vmomi.server.ActivationValidator;
import com.vmware.vim.vmomi.server.Authorizer;

import java.util.Collections;

public class JvslActivationValidator implements ActivationValidator {
   private final SessionAuthorizer authorizer;
   private final UserSessionLookup sessionLookup;

   public JvslActivationValidator(SessionAuthorizer authorizer, UserSessionLookup sessionLookup) {
      this.authorizer = authorizer;
      this.sessionLookup = sessionLookup;
   }

   @Override
   public void validate(Activation activation, ActivationValidator.Future future) {
      if (authorizer.isGranted(activation)) {
         future.setValid();
         return;
      }
      if (sessionLookup.findUserSession(activation) == null) {
         NotAuthenticated fault = new NotAuthenticated();
         fault.setMessage("The session is not authenticated.");
         future.setFault(fault);
         return;
      }
      String privilege = activation.getMethod() == null ? null : activation.getMethod().getPrivilegeId();
      if (privilege != null && !"dynamic".equals(privilege) && activation.getTarget() != null) {
         CustomPrivilegeValidator.HandlerFeedback answer = new CustomPrivilegeValidator.HandlerFeedback();
         authorizer.authorize(activation, Collections.singletonList(
               new Authorizer.MoRefPrivilege(activation.getTarget()._getRef(), privilege)), answer);
         if (!answer.isAuthorized()) {
            future.setFault(answer.getSecurityError() != null ? answer.getSecurityError()
                  : SessionAuthorizer.securityError("Privilege " + privilege + " refused"));
            return;
         }
      }
      future.setValid();
   }
}
