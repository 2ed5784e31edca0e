/* Stand-in for the remote-call runtime's error for a request token that fails validation. */
package com.vmware.vim.vmomi.server.exception;

public class InvalidSignatureException extends Exception {
   private static final long serialVersionUID = 1L;

   public InvalidSignatureException(String message, Throwable cause) {
      super(message, cause);
   }
}
