/* Stand-in for the SSO admin client's connection settings: the admin service URL, API version and the
 * TLS peer check. */
package com.vmware.vim.sso.admin.client.vmomi;

import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;

import java.net.URI;

public class VmomiClientConfiguration {

   public enum Version {
      Version1_5
   }

   public static class SslConfiguration {
      private final ThumbprintVerifier thumbprintVerifier;

      public SslConfiguration(ThumbprintVerifier thumbprintVerifier) {
         this.thumbprintVerifier = thumbprintVerifier;
      }

      public ThumbprintVerifier getThumbprintVerifier() {
         return thumbprintVerifier;
      }
   }

   public static class Builder {
      private final URI serviceUri;
      private final Version version;
      private SslConfiguration sslConfiguration;

      public Builder(URI serviceUri, Version version) {
         this.serviceUri = serviceUri;
         this.version = version;
      }

      public Builder setSslConfiguration(SslConfiguration sslConfiguration) {
         this.sslConfiguration = sslConfiguration;
         return this;
      }

      public VmomiClientConfiguration createConfig() {
         return new VmomiClientConfiguration(serviceUri, version, sslConfiguration);
      }
   }

   private final URI serviceUri;
   private final Version version;
   private final SslConfiguration sslConfiguration;

   private VmomiClientConfiguration(URI serviceUri, Version version, SslConfiguration sslConfiguration) {
      this.serviceUri = serviceUri;
      this.version = version;
      this.sslConfiguration = sslConfiguration;
   }

   public URI getServiceUri() {
      return serviceUri;
   }

   public Version getVersion() {
      return version;
   }

   public SslConfiguration getSslConfiguration() {
      return sslConfiguration;
   }
}
