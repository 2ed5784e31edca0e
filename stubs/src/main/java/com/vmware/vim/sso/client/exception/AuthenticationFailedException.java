/* Stand-in for the SSO client's failed-authentication fault. */
package com.vmware.vim.sso.client.exception;

public class AuthenticationFailedException extends SsoException {
   private static final long serialVersionUID = 1L;

   public AuthenticationFailedException(String message) {
      super(message);
   }

   public AuthenticationFailedException(String message, Throwable cause) {
      super(message, cause);
   }
}
