/* Stand-in for the helper library's certificate check failure: the certificate's key is too short to be accepted. */
package com.vmware.jvsl.util.exception;

import java.security.cert.CertificateException;

public class UnacceptableKeyLengthException extends CertificateException {

   private static final long serialVersionUID = 1L;

   public UnacceptableKeyLengthException(String message) {
      super(message);
   }
}
