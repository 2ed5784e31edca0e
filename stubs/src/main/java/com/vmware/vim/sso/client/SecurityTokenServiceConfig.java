/* Stand-in for the SSO client's token service settings: where the service is and which certificate it
 * shows, the certificates tokens are signed with, and the requester's key and certificate. */
package com.vmware.vim.sso.client;

import java.net.URL;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.concurrent.Executor;

public class SecurityTokenServiceConfig {

   public static class ConnectionConfig {
      private final URL url;
      private final X509Certificate[] trustedCertificates;
      private final KeyStore trustStore;

      public ConnectionConfig(URL url, X509Certificate[] trustedCertificates, KeyStore trustStore) {
         this.url = url;
         this.trustedCertificates = trustedCertificates;
         this.trustStore = trustStore;
      }

      public URL getUrl() {
         return url;
      }

      public X509Certificate[] getTrustedCertificates() {
         return trustedCertificates;
      }

      public KeyStore getTrustStore() {
         return trustStore;
      }
   }

   public static class HolderOfKeyConfig {
      private final PrivateKey privateKey;
      private final X509Certificate certificate;
      private final String securityProvider;

      public HolderOfKeyConfig(PrivateKey privateKey, X509Certificate certificate, String securityProvider) {
         this.privateKey = privateKey;
         this.certificate = certificate;
         this.securityProvider = securityProvider;
      }

      public PrivateKey getPrivateKey() {
         return privateKey;
      }

      public X509Certificate getCertificate() {
         return certificate;
      }
   }

   private final ConnectionConfig connectionConfig;
   private final X509Certificate[] signingCertificates;
   private final Executor executor;
   private final HolderOfKeyConfig holderOfKeyConfig;

   public SecurityTokenServiceConfig(ConnectionConfig connectionConfig, X509Certificate[] signingCertificates,
         Executor executor, HolderOfKeyConfig holderOfKeyConfig) {
      this.connectionConfig = connectionConfig;
      this.signingCertificates = signingCertificates;
      this.executor = executor;
      this.holderOfKeyConfig = holderOfKeyConfig;
   }

   public ConnectionConfig getConnectionConfig() {
      return connectionConfig;
   }

   public X509Certificate[] getSigningCertificates() {
      return signingCertificates;
   }

   public Executor getExecutor() {
      return executor;
   }

   public HolderOfKeyConfig getHolderOfKeyConfig() {
      return holderOfKeyConfig;
   }
}
