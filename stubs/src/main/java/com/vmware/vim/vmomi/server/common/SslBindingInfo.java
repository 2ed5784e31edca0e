/* Stand-in for the remote-call runtime's transport facts of a request that came over TLS with a
 * client certificate: the chain and the SHA-1 thumbprint of its first certificate. */
package com.vmware.vim.vmomi.server.common;

import com.vmware.vim.vmomi.core.impl.SslUtil;

import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

public class SslBindingInfo implements BindingInfo {
   private final String remoteAddress;
   private final X509Certificate[] clientCertificateChain;

   public SslBindingInfo(String remoteAddress, X509Certificate[] clientCertificateChain) {
      this.remoteAddress = remoteAddress;
      this.clientCertificateChain = clientCertificateChain;
   }

   @Override
   public String getRemoteAddress() {
      return remoteAddress;
   }

   public X509Certificate[] getClientCertificateChain() {
      return clientCertificateChain;
   }

   public String getThumbprint() throws CertificateEncodingException, NoSuchAlgorithmException {
      return SslUtil.computeCertificateThumbprint(clientCertificateChain[0], "SHA-1");
   }
}
