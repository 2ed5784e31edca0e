/* Stand-in for the helper library's defaults of new connection settings (connection limit and
 * timeout). */
package com.vmware.vlsi.client;

public class ConfigFactory {
   public static final int DEFAULT_MAX_CONNECTIONS = 4;
   public static final int DEFAULT_TIMEOUT_MS = 120000;

   public int getMaxConnections() {
      return DEFAULT_MAX_CONNECTIONS;
   }

   public int getTimeoutMs() {
      return DEFAULT_TIMEOUT_MS;
   }
}
