/* Stand-in for the SSO library's failure of a token request; the cause is the SSO client's fault
 * (e.g. AuthenticationFailedException for wrong credentials). */
package com.vmware.jvsl.sso;

public class StsException extends RuntimeException {
   private static final long serialVersionUID = 1L;

   public StsException(String message, Throwable cause) {
      super(message, cause);
   }
}
