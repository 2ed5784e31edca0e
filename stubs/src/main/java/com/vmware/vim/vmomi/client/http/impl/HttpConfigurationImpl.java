/* Stand-in for the remote-call runtime's HTTP settings bean. */
package com.vmware.vim.vmomi.client.http.impl;

import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vim.vmomi.client.http.KeyStoreConfig;
import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;

import java.security.KeyStore;

public class HttpConfigurationImpl implements HttpConfiguration {
   private ThumbprintVerifier thumbprintVerifier;
   private KeyStore trustStore;
   private KeyStore keyStore;
   private KeyStoreConfig keyStoreConfig = new KeyStoreConfig();
   private String[] enabledProtocols;
   private int timeoutMs;
   private int connectTimeoutMs;
   private int maxConnections;
   private java.net.InetSocketAddress defaultProxy;
   private int defaultMaxConnectionsPerRoute;

   @Override
   public ThumbprintVerifier getThumbprintVerifier() {
      return thumbprintVerifier;
   }

   @Override
   public void setThumbprintVerifier(ThumbprintVerifier verifier) {
      this.thumbprintVerifier = verifier;
   }

   @Override
   public KeyStore getTrustStore() {
      return trustStore;
   }

   @Override
   public void setTrustStore(KeyStore trustStore) {
      this.trustStore = trustStore;
   }

   @Override
   public KeyStore getKeyStore() {
      return keyStore;
   }

   @Override
   public void setKeyStore(KeyStore keyStore) {
      this.keyStore = keyStore;
   }

   @Override
   public KeyStoreConfig getKeyStoreConfig() {
      return keyStoreConfig;
   }

   @Override
   public void setKeyStoreConfig(KeyStoreConfig keyStoreConfig) {
      this.keyStoreConfig = keyStoreConfig;
   }

   @Override
   public String[] getEnabledProtocols() {
      return enabledProtocols;
   }

   @Override
   public void setEnabledProtocols(String[] protocols) {
      this.enabledProtocols = protocols;
   }

   @Override
   public int getTimeoutMs() {
      return timeoutMs;
   }

   @Override
   public void setTimeoutMs(int timeoutMs) {
      this.timeoutMs = timeoutMs;
   }

   @Override
   public int getConnectTimeoutMs() {
      return connectTimeoutMs;
   }

   @Override
   public void setConnectTimeoutMs(int connectTimeoutMs) {
      this.connectTimeoutMs = connectTimeoutMs;
   }

   @Override
   public void setDefaultProxy(String host, int port, String scheme) {
      this.defaultProxy = host == null ? null : java.net.InetSocketAddress.createUnresolved(host, port);
   }

   @Override
   public java.net.InetSocketAddress getDefaultProxy() {
      return defaultProxy;
   }

   @Override
   public int getMaxConnections() {
      return maxConnections;
   }

   @Override
   public void setMaxConnections(int maxConnections) {
      this.maxConnections = maxConnections;
   }

   @Override
   public int getDefaultMaxConnectionsPerRoute() {
      return defaultMaxConnectionsPerRoute;
   }

   @Override
   public void setDefaultMaxConnectionsPerRoute(int maxConnectionsPerRoute) {
      this.defaultMaxConnectionsPerRoute = maxConnectionsPerRoute;
   }
}
