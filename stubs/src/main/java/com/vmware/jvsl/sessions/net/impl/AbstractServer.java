/* Stand-in for the session library's base of a remote server: endpoint (from its client factory),
 * logger and known certificate thumbprint. */
package com.vmware.jvsl.sessions.net.impl;

import com.vmware.jvsl.sessions.net.CertificateThumbprint;
import com.vmware.jvsl.sessions.net.Server;
import com.vmware.jvsl.sessions.net.ServerView;

import java.security.cert.X509Certificate;

import org.slf4j.Logger;

public abstract class AbstractServer<V extends ServerView<?>> implements Server<V> {
   protected final Logger log;
   protected SoapStubAdapterFactory adapterFactory;
   private volatile CertificateThumbprint thumbprint;
   private volatile X509Certificate certificate;

   protected AbstractServer(SoapStubAdapterFactory adapterFactory, Logger log) {
      this.adapterFactory = adapterFactory;
      this.log = log;
   }

   @Override
   public String getAddress() {
      return adapterFactory.getAddress();
   }

   @Override
   public int getPort() {
      return adapterFactory.getPort();
   }

   @Override
   public X509Certificate getCertificate() {
      return certificate;
   }

   public void setCertificate(X509Certificate certificate) {
      this.certificate = certificate;
   }

   @Override
   public CertificateThumbprint getThumbprint() {
      return thumbprint;
   }

   public void setThumbprint(CertificateThumbprint thumbprint) {
      this.thumbprint = thumbprint;
   }
}
