/*
 * Stand-in for the orchestration host's key store of its single sign-on identity: the private key
 * with which requests carrying the host's SAML tokens are signed. The host sets it at start.
 */
package com.vmware.o11n.security;

import java.security.PrivateKey;

public final class SSOKeystoreCache {

   private static final SSOKeystoreCache INSTANCE = new SSOKeystoreCache();

   private volatile PrivateKey ssoKey;

   private SSOKeystoreCache() {
   }

   public static SSOKeystoreCache getInstance() {
      return INSTANCE;
   }

   public PrivateKey getSSOKey() {
      return ssoKey;
   }

   public void setSSOKey(PrivateKey key) {
      this.ssoKey = key;
   }
}
