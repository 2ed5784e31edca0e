/* Stand-in for the helper library's certificate check failure: the certificate's key is accepted but shorter than recommended. */
package com.vmware.jvsl.util.exception;

import java.security.cert.CertificateException;

public class InsecureKeyLengthException extends CertificateException {

   private static final long serialVersionUID = 1L;

   public InsecureKeyLengthException(String message) {
      super(message);
   }
}
