/* Stand-in for the helper library's certificate check failure: the certificate is signed with an algorithm that is not accepted (e.g. SHA-1 or MD5). */
package com.vmware.jvsl.util.exception;

import java.security.cert.CertificateException;

public class UnacceptableAlgException extends CertificateException {

   private static final long serialVersionUID = 1L;

   public UnacceptableAlgException(String message) {
      super(message);
   }
}
