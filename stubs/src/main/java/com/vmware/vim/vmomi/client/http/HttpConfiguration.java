/* Stand-in for the remote-call runtime's HTTP settings of a client: how the server certificate is
 * checked (thumbprint verifier, trust store), the client certificate (key store), TLS protocols,
 * timeouts and connection limits. */
package com.vmware.vim.vmomi.client.http;

import java.security.KeyStore;

public interface HttpConfiguration {
   ThumbprintVerifier getThumbprintVerifier();

   void setThumbprintVerifier(ThumbprintVerifier verifier);

   KeyStore getTrustStore();

   void setTrustStore(KeyStore trustStore);

   KeyStore getKeyStore();

   void setKeyStore(KeyStore keyStore);

   KeyStoreConfig getKeyStoreConfig();

   void setKeyStoreConfig(KeyStoreConfig keyStoreConfig);

   String[] getEnabledProtocols();

   void setEnabledProtocols(String[] protocols);

   int getTimeoutMs();

   void setTimeoutMs(int timeoutMs);

   int getConnectTimeoutMs();

   void setConnectTimeoutMs(int connectTimeoutMs);

   /** Sends the calls through this HTTP proxy. */
   void setDefaultProxy(String host, int port, String scheme);

   java.net.InetSocketAddress getDefaultProxy();

   int getMaxConnections();

   void setMaxConnections(int maxConnections);

   int getDefaultMaxConnectionsPerRoute();

   void setDefaultMaxConnectionsPerRoute(int maxConnectionsPerRoute);
}
