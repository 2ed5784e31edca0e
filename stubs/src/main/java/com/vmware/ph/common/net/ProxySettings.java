/* Stand-in for the telemetry client library: an optional HTTP proxy for uploads (no hostname means
 * no proxy). */
package com.vmware.ph.common.net;

public class ProxySettings {
   private final String schema;
   private final String hostname;
   private final int port;
   private final String username;
   private final String password;

   public ProxySettings(String schema, String hostname, int port, String username, String password) {
      this.schema = schema;
      this.hostname = hostname;
      this.port = port;
      this.username = username;
      this.password = password;
   }

   public String getSchema() {
      return schema;
   }

   public String getHostname() {
      return hostname;
   }

   public int getPort() {
      return port;
   }

   public String getUsername() {
      return username;
   }

   public String getPassword() {
      return password;
   }
}
