/* Stand-in for the remote-call runtime's HTTPS endpoint: the plain endpoint plus the key store
 * that holds the server certificate, the TLS protocols, and client-certificate settings
 * (wantClientAuth asks for a client certificate; trustAllClients accepts any). */
package com.vmware.vim.vmomi.server.http.impl;

public class HttpsEndpoint extends HttpEndpoint {
   private String keyStorePath;
   private String keyStoreType = "JKS";
   private String keyStorePassword;
   private String keyPassword;
   private String keyAlias;
   private String enabledProtocols;
   private boolean wantClientAuth;
   private boolean trustAllClients;

   public HttpsEndpoint(int port) {
      super(port);
   }

   @Override
   public boolean isSecure() {
      return true;
   }

   public String getKeyStorePath() {
      return keyStorePath;
   }

   public void setKeyStorePath(String keyStorePath) {
      this.keyStorePath = keyStorePath;
   }

   public String getKeyStoreType() {
      return keyStoreType;
   }

   public void setKeyStoreType(String keyStoreType) {
      this.keyStoreType = keyStoreType;
   }

   public String getKeyStorePassword() {
      return keyStorePassword;
   }

   public void setKeyStorePassword(String keyStorePassword) {
      this.keyStorePassword = keyStorePassword;
   }

   public String getKeyPassword() {
      return keyPassword;
   }

   public void setKeyPassword(String keyPassword) {
      this.keyPassword = keyPassword;
   }

   public String getKeyAlias() {
      return keyAlias;
   }

   public void setKeyAlias(String keyAlias) {
      this.keyAlias = keyAlias;
   }

   public String getEnabledProtocols() {
      return enabledProtocols;
   }

   public void setEnabledProtocols(String enabledProtocols) {
      this.enabledProtocols = enabledProtocols;
   }

   public boolean isWantClientAuth() {
      return wantClientAuth;
   }

   public void setWantClientAuth(boolean wantClientAuth) {
      this.wantClientAuth = wantClientAuth;
   }

   public boolean isTrustAllClients() {
      return trustAllClients;
   }

   public void setTrustAllClients(boolean trustAllClients) {
      this.trustAllClients = trustAllClients;
   }
}
