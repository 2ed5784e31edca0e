/*
 * Talks to the single sign-on service described by a lookup-service registration. The constructor
 * extracts the admin and token-service endpoints. loginUsingPassword then builds a token service
 * client, using issuer certificates read from the admin endpoint, and acquires a renewable,
 * delegable holder-of-key token for the credentials. That token can be renewed with refresh or
 * exchanged for delegated and bearer tokens, and all of these calls need loginUsingPassword to
 * have run first. One key pair and self-signed certificate, created when the class loads, serve as
 * the holder-of-key identity for every instance.
 */
package com.vmware.hms.o11n.connection.impl.cis;

import ch.dunes.vso.sdk.ssl.ISslService;

import com.vmware.hms.o11n.util.ApplicationContextProvider;
import com.vmware.hms.o11n.util.CertificateUtils;
import com.vmware.hms.o11n.util.vmomi.JSSECacertsThumbprintVerifier;
import com.vmware.vim.binding.lookup.ServiceRegistration;
import com.vmware.vim.sso.admin.ServerConfigurator;
import com.vmware.vim.sso.admin.client.AdminClient;
import com.vmware.vim.sso.admin.client.AdminClientFactory;
import com.vmware.vim.sso.admin.client.vmomi.VmomiClientConfiguration;
import com.vmware.vim.sso.admin.client.vmomi.VmomiClientFactory;
import com.vmware.vim.sso.client.DefaultSecurityTokenServiceFactory;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.SecurityTokenService;
import com.vmware.vim.sso.client.SecurityTokenServiceConfig;
import com.vmware.vim.sso.client.TokenSpec;
import com.vmware.vim.sso.client.exception.SsoException;

import java.net.URI;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SSOClient {

   /**
    * Generated once per class load and shared by all instances, so lastPrivateKey always returns
    * the same key.
    */
   public static final KeyPair KEY_PAIR;

   public static final X509Certificate CERTIFICATE;

   static {
      KEY_PAIR = CertificateUtils.generateKeyPair();
      // The self-signed certificate pairs with KEY_PAIR in the holder-of-key configuration.
      CERTIFICATE = CertificateUtils.generateSelfSignedCert(KEY_PAIR);
   }

   /**
    * Lifetime of delegated and bearer SamlTokens.
    */
   private static final long TOKEN_LIFETIME = 60 * 60;

   private static final Logger _log = LoggerFactory.getLogger(SSOClient.class);

   private static final String SSOADMIN = "com.vmware.cis.cs.identity.admin";

   private static final String SSOSTS = "com.vmware.cis.cs.identity.sso";

   private URI _adminUri;

   private URI _stsUri;

   /**
    * Lifetime requested for the login token and for renewals; TokenLifecycleManager overwrites it
    * before each renewal with the lifetime measured from the current token.
    */
   private long _tokenDuration = 600L;

   private String _username;

   private char[] _password;

   /**
    * Latest token from login or refresh; null until loginUsingPassword succeeds.
    */
   private SamlToken _token;

   private SecurityTokenService _tokenService;

   /**
    * Shared by the token services of every client, so logins and reconnects, each with a new
    * client, add no thread.
    */
   private static final ExecutorService _executor = Executors.newSingleThreadExecutor();

   public SSOClient(final ServiceRegistration.Info service) {
      if (null == service) {
         throw new RuntimeException("SSO service definition is not valid (null)");
      }
      _log.debug("Creating SsoClient from service definition: {}", service);
      ServiceRegistration.Endpoint endpoint;

      // Endpoints whose type matches neither constant are ignored; if a type occurs more than
      // once, the last endpoint of that type wins.
      final ServiceRegistration.Endpoint[] endpoints = service.getServiceEndpoints();
      if (null != endpoints) {
         for (final ServiceRegistration.Endpoint endpoint2 : endpoints) {
            endpoint = endpoint2;
            _log.debug("Checking endpoint: {} - {}", endpoint.getEndpointType(), endpoint.getUrl());
            final String type = endpoint.getEndpointType().getType();
            if (SSOADMIN.equals(type)) {
               _adminUri = endpoint.getUrl();
               _log.info("SSO admin URI: {}", _adminUri);
            } else if (SSOSTS.equals(type)) {
               _stsUri = endpoint.getUrl();
               _log.info("SSO Sts URI: {}", _stsUri);
            }
         }
      }
      // Both endpoints are required: login reads certificates from the admin endpoint and requests
      // tokens from the other.
      if ((null == _adminUri) || (null == _stsUri)) {
         throw new RuntimeException("Unable to get endpoint URIs from service definiton");
      }
   }

   public SamlToken lastToken() {
      return _token;
   }

   public PrivateKey lastPrivateKey() {
      return KEY_PAIR.getPrivate();
   }

   public void setTokenDuration(final long tokenDuration) {
      _tokenDuration = tokenDuration;
   }

   public SamlToken loginUsingPassword(final String username, final char[] password) {
      _username = username;
      _password = password;
      // The token service must exist before setTokenByPassword, which uses it to acquire the
      // token.
      _tokenService = getSecurityTokenService();
      setTokenByPassword();
      return _token;
   }

   public SamlToken refresh() throws Exception {
      final SamlToken oldToken = _token;
      // Replaces the held token with its renewal for _tokenDuration; before login _tokenService is
      // null and this call throws NullPointerException.
      _token = _tokenService.renewToken(oldToken, _tokenDuration);
      return _token;
   }

   private void setTokenByPassword() {
      try {
         final TokenSpec tokenSpec = createTokenSpec();
         // Any exception from the acquisition is rethrown as a RuntimeException that carries the
         // original as its cause.
         _token = _tokenService.acquireToken(_username, new String(_password), tokenSpec);
      } catch (final Exception e) {
         throw new RuntimeException("Provided credentials are not valid", e);
      }
   }

   private TokenSpec createTokenSpec() {
      final TokenSpec.Builder builder = new TokenSpec.Builder(_tokenDuration);

      // The login token is requested as delegable and renewable; refresh depends on it being
      // renewable.
      builder.delegationSpec(new TokenSpec.DelegationSpec(true)).renewable(true);

      return builder.createTokenSpec();
   }

   private SecurityTokenService getSecurityTokenService() {
      try {
         // Issuer certificates come from the admin endpoint and are handed to the token service
         // configuration together with the connection settings.
         final X509Certificate[] x509Certificates = getSSOCertificates(_adminUri);
         final SecurityTokenServiceConfig.ConnectionConfig connectionConfig =
               new SecurityTokenServiceConfig.ConnectionConfig(_stsUri.toURL(), getCertificates(), null);
         final SecurityTokenServiceConfig.HolderOfKeyConfig holderOfKeyConfig =
               new SecurityTokenServiceConfig.HolderOfKeyConfig(KEY_PAIR.getPrivate(), CERTIFICATE, null);

         final SecurityTokenServiceConfig tokenServiceConfig =
               new SecurityTokenServiceConfig(connectionConfig, x509Certificates, _executor,
                     holderOfKeyConfig);
         return DefaultSecurityTokenServiceFactory.getSecurityTokenService(tokenServiceConfig);

      } catch (final Exception e) {
         // Any failure while building the configuration is rethrown unchecked with its cause.
         throw new RuntimeException(e);
      }

   }

   private X509Certificate[] getCertificates() {
      // The SSL service is fetched from the application context on each call.
      final ISslService _sslService = ApplicationContextProvider.getBean(ISslService.class);
      return _sslService.getCAKeystoreCache().getCertificates();
   }

   private X509Certificate[] getSSOCertificates(final URI adminUri) {
      final VmomiClientConfiguration.SslConfiguration config =
            new VmomiClientConfiguration.SslConfiguration(new JSSECacertsThumbprintVerifier());

      final VmomiClientConfiguration.Builder builder =
            new VmomiClientConfiguration.Builder(adminUri, VmomiClientConfiguration.Version.Version1_5)
                  .setSslConfiguration(config);

      final VmomiClientConfiguration clientConfiguration = builder.createConfig();

      final AdminClientFactory adminClientFactory = VmomiClientFactory.createAdminClientFactory(clientConfiguration);
      final AdminClient adminClient = adminClientFactory.createAdminClient();
      try {
         final ServerConfigurator serverConfigurator = adminClient.getServerConfigurator();
         final Set<X509Certificate> trustedCertificates = serverConfigurator.getIssuersCertificates();
         // Copies the set into an array whose order follows the set's iteration order.
         final X509Certificate[] x509Certificates = trustedCertificates.toArray(new X509Certificate[0]);

         _log.trace("SSO certificate retrieved.");
         return x509Certificates;
      } finally {
         // The admin client is disposed on both the success and failure paths, since it serves
         // only this one lookup.
         adminClient.dispose();
      }
   }

   public SamlToken acquireDelegatedToken(final SamlToken token, final String delegateTo) throws SsoException {
      Validate.notNull(token);
      // Delegated and bearer tokens use TOKEN_LIFETIME, independent of _tokenDuration.
      final TokenSpec.Builder builder = new TokenSpec.Builder(TOKEN_LIFETIME).renewable(true);

      // The delegation spec names delegateTo as the delegate and sets its flag to false, unlike
      // the login and bearer specs, which set it to true.
      builder.delegationSpec(new TokenSpec.DelegationSpec(false, delegateTo));
      _log.trace("Acquiring delegated token");
      return _tokenService.acquireTokenByToken(token, builder.createTokenSpec());
   }

   public SamlToken acquireBearerToken(final SamlToken token) throws SsoException {
      Validate.notNull(token);
      // Confirmation NONE asks for a bearer token rather than a holder-of-key one like the login
      // token.
      final TokenSpec.Builder builder = new TokenSpec.Builder(TOKEN_LIFETIME)
            .confirmation(TokenSpec.Confirmation.NONE).delegationSpec(new TokenSpec.DelegationSpec(true))
            .renewable(true);

      _log.trace("Acquiring bearer token");
      return _tokenService.acquireTokenByToken(token, builder.createTokenSpec());
   }
}
