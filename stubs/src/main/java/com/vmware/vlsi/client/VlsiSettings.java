/* Stand-in for the helper library's settings of one connection: defaults, HTTP settings and the
 * login strategy. */
package com.vmware.vlsi.client;

import com.vmware.vlsi.client.http.HttpSettings;

public class VlsiSettings {
   private final ConfigFactory configFactory;
   private final HttpSettings httpSettings;
   private Authenticator authenticator;

   public VlsiSettings(ConfigFactory configFactory, HttpSettings httpSettings, Authenticator authenticator) {
      this.configFactory = configFactory;
      this.httpSettings = httpSettings;
      this.authenticator = authenticator != null ? authenticator : new Authenticator();
   }

   public ConfigFactory getConfigFactory() {
      return configFactory;
   }

   public HttpSettings getHttpSettings() {
      return httpSettings;
   }

   public Authenticator getAuthenticator() {
      return authenticator;
   }

   /** Replaces the login strategy; returns these settings for chaining. */
   public VlsiSettings setAuthenticator(Authenticator authenticator) {
      this.authenticator = authenticator != null ? authenticator : new Authenticator();
      return this;
   }
}
