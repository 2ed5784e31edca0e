/*
 * Reads the client's TLS identity from the binding info of an incoming request, either as a
 * thumbprint string or as the client's own certificate. Both methods use the same guard: if the
 * binding is not SSL-based, no client certificate is available, so they throw a RuntimeFault
 * instead of returning null.
 */
package com.vmware.hms.security.authentication;

import com.vmware.vim.binding.vmodl.RuntimeFault;
import com.vmware.vim.vmomi.server.ServerFuture;
import com.vmware.vim.vmomi.server.common.BindingInfo;
import com.vmware.vim.vmomi.server.common.SslBindingInfo;

import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

public class ClientCertificateHelper {

   public String getThumbprint(ServerFuture<?> future) throws CertificateEncodingException,
         NoSuchAlgorithmException {
      BindingInfo bi = future.getActivation().getRequest().getBindingInfo();
      // The type check comes before the cast, so a plain binding surfaces as a RuntimeFault rather
      // than a ClassCastException.
      if (!(bi instanceof SslBindingInfo)) {
         String msg =
               "The client did not supply a certificate, or the server is not configured to support client certificates";
         throw new RuntimeFault(msg);
      }
      SslBindingInfo sbi = (SslBindingInfo) bi;
      return sbi.getThumbprint();
   }

   public X509Certificate getCertificate(ServerFuture<?> future) {
      BindingInfo bi = future.getActivation().getRequest().getBindingInfo();
      if (!(bi instanceof SslBindingInfo)) {
         String msg =
               "The client did not supply a certificate, or the server is not configured to support client certificates";
         throw new RuntimeFault(msg);
      }
      SslBindingInfo sbi = (SslBindingInfo) bi;
      // Element zero of the chain is taken as the client's own certificate.
      return sbi.getClientCertificateChain()[0];
   }
}
