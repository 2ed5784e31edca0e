/* Stand-in for the remote-call runtime's server-side trust manager used when an endpoint trusts
 * all clients: any client certificate is accepted at the TLS level; the application checks it
 * later (by thumbprint, through the request's SslBindingInfo). */
package com.vmware.vim.vmomi.server.http.impl;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

public class TrustAllClientsTrustManager implements X509TrustManager {
   @Override
   public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
      if (chain == null || chain.length == 0) {
         throw new CertificateException("Empty client certificate chain");
      }
   }

   @Override
   public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
      throw new CertificateException("Server side only");
   }

   @Override
   public X509Certificate[] getAcceptedIssuers() {
      return new X509Certificate[0];
   }
}
