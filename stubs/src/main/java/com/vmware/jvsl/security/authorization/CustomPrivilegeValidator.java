/* Stand-in for the security library's validator of custom privileges: every call argument of a
 * handler's type is passed to that handler, and the call is refused when a handler refuses it. */
package com.vmware.jvsl.security.authorization;

import com.vmware.vim.binding.vmodl.fault.SecurityError;
import com.vmware.vim.vmomi.server.Activation;
import com.vmware.vim.vmomi.server.ActivationValidator;
import com.vmware.vim.vmomi.server.Authorizer;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class CustomPrivilegeValidator implements ActivationValidator {

   /** The answer of one handler. */
   public static class HandlerFeedback implements Authorizer.Future {
      private volatile boolean authorized;
      private volatile SecurityError securityError;

      @Override
      public boolean isAuthorized() {
         return authorized;
      }

      @Override
      public SecurityError getSecurityError() {
         return securityError;
      }

      @Override
      public void setAuthorized() {
         authorized = true;
         securityError = null;
      }

      @Override
      public void setSecurityError(SecurityError error) {
         authorized = false;
         securityError = error;
      }
   }

   private final Set<PrivilegeHandler> handlers;

   public CustomPrivilegeValidator(Set<PrivilegeHandler> handlers) {
      this.handlers = handlers == null ? Collections.<PrivilegeHandler>emptySet() : new HashSet<>(handlers);
   }

   @Override
   public void validate(Activation activation, ActivationValidator.Future future) {
      Object[] args = activation.getArgs();
      if (args != null) {
         for (PrivilegeHandler handler : handlers) {
            for (Object arg : args) {
               if (arg != null && handler.getTargetType().isInstance(arg)) {
                  Authorizer.Future answer = handler.handle(arg, activation);
                  if (answer == null || !answer.isAuthorized()) {
                     SecurityError error = answer == null ? null : answer.getSecurityError();
                     if (error == null) {
                        error = SessionAuthorizer.securityError("Privilege " + handler.getPrivilege() + " refused");
                     }
                     future.setFault(error);
                     return;
                  }
               }
            }
         }
      }
      future.setValid();
   }
}
