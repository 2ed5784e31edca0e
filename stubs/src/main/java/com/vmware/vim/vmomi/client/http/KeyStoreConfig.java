/* Stand-in for the remote-call runtime's key store settings of a client (the client certificate
 * and the trust store, by path and password). */
package com.vmware.vim.vmomi.client.http;

public class KeyStoreConfig {
   private String keyAlias;
   private String keyPassword;
   private String keyStorePath;
   private String keyStorePassword;
   private String keyStoreType;
   private String trustStorePath;
   private String trustStorePassword;

   public String getKeyAlias() {
      return keyAlias;
   }

   public void setKeyAlias(String keyAlias) {
      this.keyAlias = keyAlias;
   }

   public String getKeyPassword() {
      return keyPassword;
   }

   public void setKeyPassword(String keyPassword) {
      this.keyPassword = keyPassword;
   }

   public String getKeyStorePath() {
      return keyStorePath;
   }

   public void setKeyStorePath(String keyStorePath) {
      this.keyStorePath = keyStorePath;
   }

   public String getKeyStorePassword() {
      return keyStorePassword;
   }

   public void setKeyStorePassword(String keyStorePassword) {
      this.keyStorePassword = keyStorePassword;
   }

   public String getKeyStoreType() {
      return keyStoreType;
   }

   public void setKeyStoreType(String keyStoreType) {
      this.keyStoreType = keyStoreType;
   }

   public String getTrustStorePath() {
      return trustStorePath;
   }

   public void setTrustStorePath(String trustStorePath) {
      this.trustStorePath = trustStorePath;
   }

   public String getTrustStorePassword() {
      return trustStorePassword;
   }

   public void setTrustStorePassword(String trustStorePassword) {
      this.trustStorePassword = trustStorePassword;
   }
}
