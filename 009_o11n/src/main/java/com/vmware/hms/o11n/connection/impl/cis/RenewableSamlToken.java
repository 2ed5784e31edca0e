/*
 * Holds the current SAML token and its private key for a logged-in SSO client and keeps them
 * current. A TokenLifecycleManager renews the token on a schedule and reports back through
 * onTokenUpdated and onTokenReset, which replace or clear the pair held in an atomic reference.
 * Callers read the token through the getters and can exchange it for delegated or bearer tokens.
 * start must be called once after construction to begin renewal. After destroy, a renewed token is
 * discarded and the held pair is cleared.
 */
package com.vmware.hms.o11n.connection.impl.cis;

import com.vmware.hms.o11n.connection.impl.ISamlTokenAndPrivateKey;
import com.vmware.vim.sso.client.SamlToken;

import java.security.PrivateKey;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * SAML token that is renewed in the background and implements ISamlTokenAndPrivateKey.
 */
public class RenewableSamlToken implements ISamlTokenAndPrivateKey, TokenLifecycleManager.ITokenLifecycleListener {

   private SSOClient _ssoClient;
   private static final long serialVersionUID = 5913342508497388867L;

   /**
    * Token and key travel together, so one atomic set swaps both and a reader never pairs a token
    * with another token's key.
    */
   private static class SamlTokenAndPrivateKeyHolder {
      private SamlToken _token;
      private PrivateKey _privateKey;

      public SamlTokenAndPrivateKeyHolder(SamlToken token, PrivateKey privateKey) {
         _token = token;
         _privateKey = privateKey;
      }

      public SamlToken getToken() {
         return _token;
      }

      public PrivateKey getPrivateKey() {
         return _privateKey;
      }
   }

   private AtomicReference<SamlTokenAndPrivateKeyHolder> _tokenAndPrivateKey =
         new AtomicReference<SamlTokenAndPrivateKeyHolder>();

   /**
    * Starts true and is switched to false once by destroy; onTokenUpdated checks it to decide
    * whether a renewed token is kept.
    */
   private AtomicBoolean _running = new AtomicBoolean(true);

   private TokenLifecycleManager _remoteTokenLifecycleManager;

   public RenewableSamlToken(SSOClient ssoClient) {
      _ssoClient = ssoClient;
      // Seeds the pair from the login the client has already performed, so the getters work before
      // the first renewal.
      _tokenAndPrivateKey.set(new SamlTokenAndPrivateKeyHolder(ssoClient.lastToken(), ssoClient.lastPrivateKey()));
      _remoteTokenLifecycleManager = new TokenLifecycleManager(this, ssoClient);
   }

   // we need delayed initialization
   public void start() {
      // Scheduling stays out of the constructor because the renewal task calls back into this
      // object, which needs _remoteTokenLifecycleManager assigned first.
      _remoteTokenLifecycleManager.start();
   }

   @Override
   public SamlToken getSamlToken() {
      // Returns null once the pair has been cleared by onTokenReset.
      SamlTokenAndPrivateKeyHolder holder = _tokenAndPrivateKey.get();
      return holder != null ? holder.getToken() : null;
   }

   @Override
   public PrivateKey getPrivateKey() {
      SamlTokenAndPrivateKeyHolder holder = _tokenAndPrivateKey.get();
      return holder != null ? holder.getPrivateKey() : null;
   }

   public Object getCredentials() {
      return getSamlToken();
   }

   public Object getPrincipal() {
      // Joins subject name and domain, e.g. name "user" and domain "domain" give "user@domain".
      SamlToken token = getSamlToken();
      return new StringBuilder(String.valueOf(token.getSubject().getName())).append("@")
            .append(token.getSubject().getDomain()).toString();
   }

   public String toXml() {
      return getSamlToken().toXml();
   }

   public boolean isValid() {
      // True only while the expiration time lies after the current time.
      return getSamlToken().getExpirationTime().after(new Date());
   }

   public boolean isDelegatedFor(String principal) {
      return checkDelegationChain(principal, getSamlToken().getDelegationChain());
   }

   private boolean checkDelegationChain(String solutionPrincipal, List<SamlToken.TokenDelegate> tokenDelegateList) {
      // Matches on the delegate's subject name only; an empty chain gives false.
      for (SamlToken.TokenDelegate tokenDelegate : tokenDelegateList) {
         if (solutionPrincipal.equals((tokenDelegate.getSubject().getName()))) {
            return true;
         }
      }
      return false;
   }

   public String getTenant() {
      return null;
   }

   public Date getExpirationDate() {
      return null;
   }

   @Override
   public void onTokenUpdated(SamlToken token, PrivateKey privateKey) {
      // prevent renewal if we are stopping.
      if (_running.get()) {
         _tokenAndPrivateKey.set(new SamlTokenAndPrivateKeyHolder(token, privateKey));
      } else {
         // When stopping, the freshly renewed token is not stored and the renewal scheduled after
         // it is cancelled, which clears the held pair through onTokenReset.
         _remoteTokenLifecycleManager.reset();
      }
   }

   @Override
   public void onTokenReset() {
      _tokenAndPrivateKey.set(null);
   }

   public void destroy() {
      // prevent token to be renewed from now on
      if (_running.compareAndSet(true, false)) {
         _remoteTokenLifecycleManager.reset();
      }
   }

   @Override
   public SamlToken acquireDelegatedToken(String audience) throws Exception {
      SamlToken token = getSamlToken();
      // Refuses to call the SSO client without a current token, e.g. after the pair has been
      // reset.
      if (token == null) {
         throw new RuntimeException("Unable to retrieve SamlToken");
      }
      return _ssoClient.acquireDelegatedToken(token, audience);
   }

   @Override
   public SamlToken acquireBearerToken() throws Exception {
      SamlToken token = getSamlToken();
      // Same guard as for delegated tokens: no exchange is attempted without a held token.
      if (token == null) {
         throw new RuntimeException("Unable to retrieve SamlToken");
      }
      return _ssoClient.acquireBearerToken(token);
   }
}
