/* Stand-in for the service-API runtime's HTTP settings of a connection: socket read timeout and the
 * trust store that checks the server certificate. Built with the nested builders. */
package com.vmware.vapi.protocol;

import java.security.KeyStore;

public final class HttpConfiguration {
   private final int soTimeout;
   private final SslConfiguration sslConfiguration;

   private HttpConfiguration(int soTimeout, SslConfiguration sslConfiguration) {
      this.soTimeout = soTimeout;
      this.sslConfiguration = sslConfiguration;
   }

   /** Socket read timeout in milliseconds; 0 means none. */
   public int getSoTimeout() {
      return soTimeout;
   }

   public SslConfiguration getSslConfiguration() {
      return sslConfiguration;
   }

   public static final class Builder {
      private int soTimeout;
      private SslConfiguration sslConfiguration;

      public Builder setSoTimeout(int soTimeout) {
         this.soTimeout = soTimeout;
         return this;
      }

      public Builder setSslConfiguration(SslConfiguration sslConfiguration) {
         this.sslConfiguration = sslConfiguration;
         return this;
      }

      public HttpConfiguration getConfig() {
         return new HttpConfiguration(soTimeout, sslConfiguration);
      }
   }

   /** TLS settings: the trust store holding the certificates the server may present. */
   public static final class SslConfiguration {
      private final KeyStore trustStore;

      private SslConfiguration(KeyStore trustStore) {
         this.trustStore = trustStore;
      }

      public KeyStore getTrustStore() {
         return trustStore;
      }

      public static final class Builder {
         private KeyStore trustStore;

         public Builder setTrustStore(KeyStore trustStore) {
            this.trustStore = trustStore;
            return this;
         }

         public SslConfiguration getConfig() {
            return new SslConfiguration(trustStore);
         }
      }
   }
}
