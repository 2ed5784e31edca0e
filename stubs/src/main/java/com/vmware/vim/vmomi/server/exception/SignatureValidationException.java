/* Stand-in for the remote-call runtime's error for a request token that cannot be checked. */
package com.vmware.vim.vmomi.server.exception;

public class SignatureValidationException extends Exception {
   private static final long serialVersionUID = 1L;

   public SignatureValidationException(String message, Throwable cause) {
      super(message, cause);
   }
}
