/* Stand-in for the SSO library's client of holder-of-key tokens of a solution user: the solution proves
 * itself with its private key and certificate. getToken keeps one solution token and asks for a new one
 * shortly before it runs out. */
package com.vmware.jvsl.sso;

import com.vmware.jvsl.lookupsvc.PlatformService;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.TokenSpec;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

public class HokStsService extends StsService {
   /** A cached token closer than this to its expiry is replaced. */
   static final long REFRESH_MARGIN_MILLIS = TimeUnit.MINUTES.toMillis(1);

   private PrivateKey privateKey;
   private X509Certificate certificate;
   private SamlToken token;

   public HokStsService(PlatformService stsEndpoint, X509Certificate[] signingCerts, PrivateKey privateKey,
         X509Certificate certificate) {
      super(stsEndpoint, signingCerts);
      this.privateKey = privateKey;
      this.certificate = certificate;
   }

   /** For subclasses that obtain their key later. */
   protected HokStsService(PlatformService stsEndpoint, X509Certificate[] signingCerts) {
      this(stsEndpoint, signingCerts, null, null);
   }

   protected synchronized void setCredentials(PrivateKey privateKey, X509Certificate certificate) {
      this.privateKey = privateKey;
      this.certificate = certificate;
      this.token = null;
   }

   public synchronized PrivateKey getPrivateKey() {
      return privateKey;
   }

   public synchronized X509Certificate getCertificate() {
      return certificate;
   }

   /** A new token of the solution, held by its key, renewable and delegable. */
   public SamlToken acquireSolutionToken() {
      return unchecked(() -> client(getPrivateKey(), getCertificate()).acquireTokenByCertificate(
            new TokenSpec.Builder(DEFAULT_TOKEN_LIFETIME_SECONDS).renewable(true)
                  .delegationSpec(new TokenSpec.DelegationSpec(true)).createTokenSpec()));
   }

   /** The current token of this client, acquired again when missing or about to expire. */
   public synchronized SamlToken getToken() {
      if (token == null || token.getExpirationTime().getTime() - System.currentTimeMillis() < REFRESH_MARGIN_MILLIS) {
         token = acquireToken();
      }
      return token;
   }

   /** How this client obtains a fresh token; the solution token by default. */
   protected SamlToken acquireToken() {
      return acquireSolutionToken();
   }

   /**
    * A token issued on the strength of the spec's act-as token, held by this client's key (or, with no
    * act-as token, on the strength of this client's own token).
    */
   public SamlToken getTokenByToken(TokenSpec spec) {
      SamlToken presented = spec.getDelegationSpec() != null && spec.getDelegationSpec().getActAsToken() != null
            ? spec.getDelegationSpec().getActAsToken() : getToken();
      return unchecked(() -> client(getPrivateKey(), getCertificate()).acquireTokenByToken(presented, spec));
   }

   public SamlToken renewToken(SamlToken token, long lifetimeSeconds) {
      return unchecked(() -> client(getPrivateKey(), getCertificate()).renewToken(token, lifetimeSeconds));
   }
}
