/* Stand-in for the SSO client's token service client: sends token requests to the token service
 * (binding SecurityTokenService) over the remote-call runtime, signing them with the requester's key
 * where the request authenticates by certificate or token, and accepts only answers signed by the
 * token service's signing certificates. */
package com.vmware.vim.sso.client;

import com.vmware.jvsl.sessions.net.ExistingRequestContextProviderImpl;
import com.vmware.jvsl.util.HttpConfigurationFactory;
import com.vmware.jvsl.util.MoRef;
import com.vmware.vim.binding.sso.SecurityTokenService.TokenRequest;
import com.vmware.vim.binding.sso.version.version1;
import com.vmware.vim.sso.client.exception.AuthenticationFailedException;
import com.vmware.vim.sso.client.exception.SsoException;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Base64;

public class StsClient implements SecurityTokenService {
   private final URI stsUri;
   /** The thumbprints the token service's certificate is accepted by (null: no verifier). */
   private final String[] thumbprints;
   private final X509Certificate[] signingCerts;
   private final PrivateKey holderKey;
   private final X509Certificate holderCertificate;

   public StsClient(URI stsUri, String thumbprint, X509Certificate[] signingCerts, PrivateKey holderKey,
         X509Certificate holderCertificate) {
      this(stsUri, thumbprint == null ? null : new String[] { thumbprint }, signingCerts, holderKey,
            holderCertificate);
   }

   public StsClient(URI stsUri, String[] thumbprints, X509Certificate[] signingCerts, PrivateKey holderKey,
         X509Certificate holderCertificate) {
      this.stsUri = stsUri;
      this.thumbprints = thumbprints;
      this.signingCerts = signingCerts;
      this.holderKey = holderKey;
      this.holderCertificate = holderCertificate;
   }

   public X509Certificate[] getSigningCerts() {
      return signingCerts;
   }

   private TokenRequest request(TokenSpec spec) throws SsoException {
      TokenRequest r = new TokenRequest();
      r.lifetimeSeconds = spec.getTokenLifetime();
      r.renewable = spec.isRenewable();
      if (spec.getDelegationSpec() != null) {
         r.delegable = spec.getDelegationSpec().isDelegable();
         r.delegateTo = spec.getDelegationSpec().getDelegateTo();
      }
      if (spec.getConfirmation() != TokenSpec.Confirmation.NONE && holderCertificate != null) {
         r.holderOfKeyCertificate = encode(holderCertificate);
      }
      return r;
   }

   private void sign(TokenRequest r) throws SsoException {
      if (holderKey == null || holderCertificate == null) {
         throw new SsoException("A holder-of-key key and certificate are needed for this request");
      }
      r.certificate = encode(holderCertificate);
      r.timestamp = System.currentTimeMillis();
      try {
         Signature s = Signature.getInstance(SamlTokenImpl.SIGNATURE_ALGORITHM);
         s.initSign(holderKey);
         s.update(r.signedContent().getBytes(StandardCharsets.UTF_8));
         r.signature = Base64.getEncoder().encodeToString(s.sign());
      } catch (GeneralSecurityException e) {
         throw new SsoException("Cannot sign the token request", e);
      }
   }

   private static String encode(X509Certificate cert) throws SsoException {
      try {
         return Base64.getEncoder().encodeToString(cert.getEncoded());
      } catch (GeneralSecurityException e) {
         throw new SsoException("Invalid certificate", e);
      }
   }

   private SamlToken call(TokenRequest r, boolean renew) throws SsoException {
      HttpConfiguration httpConfiguration = HttpConfigurationFactory.Factory.createHttpConfiguration();
      if (thumbprints != null) {
         httpConfiguration.setThumbprintVerifier(ThumbprintVerifier.Factory.createAllowKnownThumbprintVerifier(
               thumbprints));
      }
      HttpClientConfiguration clientConfiguration = HttpConfigurationFactory.Factory
            .createHttpClientConfiguration(new ExistingRequestContextProviderImpl());
      clientConfiguration.setHttpConfiguration(httpConfiguration);
      Client client = Client.Factory.createClient(stsUri, version1.class, clientConfiguration);
      String xml;
      try {
         com.vmware.vim.binding.sso.SecurityTokenService sts = client.createStub(
               com.vmware.vim.binding.sso.SecurityTokenService.class,
               new MoRef(com.vmware.vim.binding.sso.SecurityTokenService.class, "SecurityTokenService"));
         xml = renew ? sts.renew(r) : sts.issue(r);
      } catch (com.vmware.vim.binding.sso.fault.InvalidCredentials e) {
         throw new AuthenticationFailedException("Authentication failed", e);
      } catch (RuntimeException e) {
         throw new SsoException("Token request failed: " + e.getMessage(), e);
      } finally {
         client.shutdown();
      }
      return SamlTokenImpl.parse(xml, signingCerts);
   }

   @Override
   public SamlToken acquireToken(String userName, String password, TokenSpec spec) throws SsoException {
      TokenRequest r = request(spec);
      r.userName = userName;
      r.password = password;
      return call(r, false);
   }

   @Override
   public SamlToken acquireTokenByCertificate(TokenSpec spec) throws SsoException {
      TokenRequest r = request(spec);
      sign(r);
      return call(r, false);
   }

   @Override
   public SamlToken acquireTokenByToken(SamlToken token, TokenSpec spec) throws SsoException {
      TokenRequest r = request(spec);
      r.token = token.toXml();
      sign(r);
      return call(r, false);
   }

   @Override
   public SamlToken renewToken(SamlToken token, long lifetimeSeconds) throws SsoException {
      TokenRequest r = new TokenRequest();
      r.token = token.toXml();
      r.lifetimeSeconds = lifetimeSeconds;
      r.renewable = true;
      r.delegable = token.isDelegable();
      sign(r);
      return call(r, true);
   }
}
