/* Stand-in for the remote-call runtime's fault for a peer certificate that failed validation. */
package com.vmware.vim.vmomi.core.exception;

import java.security.cert.X509Certificate;

import javax.net.ssl.SSLException;

public class CertificateValidationException extends SSLException {
   private static final long serialVersionUID = 1L;

   private final X509Certificate[] certificateChain;
   private final String thumbprint;
   private final boolean trustedChain;

   public CertificateValidationException(String message, X509Certificate[] certificateChain,
         String thumbprint, boolean trustedChain, Throwable cause) {
      super(message, cause);
      this.certificateChain = certificateChain;
      this.thumbprint = thumbprint;
      this.trustedChain = trustedChain;
   }

   public CertificateValidationException(String message, X509Certificate[] certificateChain,
         String thumbprint, boolean trustedChain) {
      this(message, certificateChain, thumbprint, trustedChain, null);
   }

   public X509Certificate[] getCertificateChain() {
      return certificateChain;
   }

   public String getThumbprint() {
      return thumbprint;
   }

   public boolean isTrustedChain() {
      return trustedChain;
   }
}
