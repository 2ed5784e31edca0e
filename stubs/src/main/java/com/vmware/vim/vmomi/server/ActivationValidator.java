/* Stand-in for the remote-call runtime's validator run before a call is invoked; it answers
 * through its Future: valid, or a fault that becomes the call's outcome. */
package com.vmware.vim.vmomi.server;

public interface ActivationValidator {
   void validate(Activation activation, ActivationValidator.Future future);

   interface Future {
      void setValid();

      void setFault(Exception fault);
   }
}
