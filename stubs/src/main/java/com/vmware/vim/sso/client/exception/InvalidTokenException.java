/* Stand-in for the SSO client's fault for a token that is malformed, not signed by the token service
 * or no longer valid. */
package com.vmware.vim.sso.client.exception;

public class InvalidTokenException extends SsoException {
   private static final long serialVersionUID = 1L;

   public InvalidTokenException(String message) {
      super(message);
   }

   public InvalidTokenException(String message, Throwable cause) {
      super(message, cause);
   }
}
