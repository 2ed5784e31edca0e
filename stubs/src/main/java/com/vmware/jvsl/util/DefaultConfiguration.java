/* Stand-in for the helper library's process-wide defaults: client call timeouts, the TLS protocol
 * for SSL contexts and the enabled TLS protocols, set at program start from the configuration and
 * read by the clients the program builds. FIPS mode is on when the FIPS security provider is
 * installed in the JVM. */
package com.vmware.jvsl.util;

import java.security.Security;

public final class DefaultConfiguration {

   private static final DefaultConfiguration INSTANCE = new DefaultConfiguration();

   private volatile String defaultVlsiClientTimeout;
   private volatile String defaultVlsiClientSocketConnectTimeout;
   private volatile String[] sslEnabledProtocols = { "TLSv1.2", "TLSv1.3" };
   private volatile String sslContextProtocol = "TLS";

   private DefaultConfiguration() {
   }

   public static DefaultConfiguration getInstance() {
      return INSTANCE;
   }

   public boolean isFipsMode() {
      return Security.getProvider("BCFIPS") != null;
   }

   /** Milliseconds, as text; null when not set. */
   public String getDefaultVlsiClientTimeout() {
      return defaultVlsiClientTimeout;
   }

   public void setDefaultVlsiClientTimeout(String defaultVlsiClientTimeout) {
      this.defaultVlsiClientTimeout = defaultVlsiClientTimeout;
   }

   /** Milliseconds, as text; null when not set. */
   public String getDefaultVlsiClientSocketConnectTimeout() {
      return defaultVlsiClientSocketConnectTimeout;
   }

   public void setDefaultVlsiClientSocketConnectTimeout(String defaultVlsiClientSocketConnectTimeout) {
      this.defaultVlsiClientSocketConnectTimeout = defaultVlsiClientSocketConnectTimeout;
   }

   public String[] getSslEnabledProtocols() {
      return sslEnabledProtocols.clone();
   }

   public void setSslEnabledProtocols(String[] sslEnabledProtocols) {
      this.sslEnabledProtocols = sslEnabledProtocols.clone();
   }

   public String getSslContextProtocol() {
      return sslContextProtocol;
   }

   public void setSslContextProtocol(String sslContextProtocol) {
      this.sslContextProtocol = sslContextProtocol;
   }
}
