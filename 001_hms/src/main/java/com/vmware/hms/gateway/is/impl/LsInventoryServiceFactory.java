/*
 * Builds an inventory service query client from SSO and lookup service information. createClient
 * takes the STS service from the injected SSO config and the inventory endpoint from the lookup
 * service. It then builds an HTTP configuration that trusts the endpoint's thumbprint and
 * certificates and runs on the shared client thread pool, and adds an authentication strategy that
 * logs in with a SAML token. A missing STS service throws an exception, while a missing or
 * unreachable endpoint only returns null, so callers must handle a null client. Because the class
 * is @Configurable, its dependencies are injected even when an instance is created with new.
 */
package com.vmware.hms.gateway.is.impl;

import com.vmware.hms.cfg.LookupServiceFactory;
import com.vmware.hms.cfg.SsoConfigFactory;
import com.vmware.jvsl.lookupsvc.PlatformService;
import com.vmware.jvsl.sso.HokStsService;
import com.vmware.jvsl.util.HttpConfigurationFactory;
import com.vmware.jvsl.util.KeyStoreUtil;
import com.vmware.vim.query.client.AuthenticationStrategy;
import com.vmware.vim.query.client.Client;
import com.vmware.vim.query.client.ClientFactory;
import com.vmware.vim.query.client.exception.ClientException;
import com.vmware.vim.query.client.impl.ClientFactoryImpl;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;

import java.util.concurrent.ExecutorService;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;

/**
 * Utility for creating inventory service Client instances based on STS
 * and LS (Lookup Service) information.
 */
@Configurable
public class LsInventoryServiceFactory implements InventoryServiceFactory {

   private static final Logger LOG = LoggerFactory.getLogger(LsInventoryServiceFactory.class);

   @Autowired
   private SsoConfigFactory ssoFactory;

   @Autowired
   protected LookupServiceFactory lookupServiceFactory;

   @Resource(name="sslHelperFactory")
   private HttpConfigurationFactory httpConfigurationFactory;

   /**
    * Passed to every client created here as its executor, so the clients share this pool rather
    * than owning threads of their own.
    */
   @Resource(name="vlsiClientThreadPool")
   private ExecutorService vlsiThreadPool;

   /**
   * Create a InventoryService client.
   */
  public Client createClient() {
     // lookup endpoints
     final HokStsService stsService = ssoFactory.getStsService();
     // This check sits outside the try block below, so it surfaces as an IllegalStateException
     // rather than as the wrapped RuntimeException.
     if (stsService == null) {
        throw new IllegalStateException("STS service not present");
     }

     PlatformService inventoryServiceEndpoint = null;
     try {
        // Any lookup failure is logged and swallowed, which leaves the endpoint null and leads to
        // the null return below instead of an exception.
        inventoryServiceEndpoint = lookupServiceFactory.getLs().getInventoryServiceEndpoint();      
     } catch (Exception e) {
        LOG.error("Failed to obtain InventoryService endpoint", e);
     }

     if (inventoryServiceEndpoint == null) {
        LOG.warn("No InventoryService Client will be created (endpoint not present).");
        return null;
     }

     try {
        // The client calls login whenever it needs to authenticate again. Token and key are read
        // from the STS service on each call, so each login uses whatever token the service
        // currently provides.
        AuthenticationStrategy auth = new AuthenticationStrategy() {
           public void login(Client client) {
              LOG.info("(re)login to InventoryService ...");
              try {
                 client.getAuthenticationManager().loginBySamlToken(
                       stsService.getToken(),
                       stsService.getPrivateKey());
                 LOG.info("(re)login to InventoryService ...OK");
              }
              catch (ClientException e) {
                 // A failed login is logged, not rethrown, so the request that triggered it fails
                 // on its own terms.
                 LOG.warn("(re)login to InventoryService ...FAILED", e);
              }
           }

           @Override
           public int getMaxLoginAttempts() {
              // Allows one login attempt per request, so a rejected token is not retried within
              // the same request.
              return MAX_LOGIN_ATTEMPTS_PER_REQUEST;
           }
        };


        // The HTTP configuration is keyed by the endpoint URL's host and thumbprint, while the
        // client below connects through the endpoint's URI.
        final HttpConfiguration httpConfiguration = httpConfigurationFactory
              .createHttpConfiguration(inventoryServiceEndpoint.getUrl().getHost(),
                                       inventoryServiceEndpoint.getThumbprint());
        // The trust store is built only from the certificates the lookup service published for
        // this endpoint.
        httpConfiguration.setTrustStore(
              KeyStoreUtil.createKeystore(inventoryServiceEndpoint.getCerts()));

        final HttpClientConfiguration httpClientConfig = HttpClientConfiguration.Factory.newInstance();
        httpClientConfig.setHttpConfiguration(httpConfiguration);
        httpClientConfig.setExecutor(vlsiThreadPool);

        ClientFactory.Configuration clientConfig = new ClientFactory.Configuration() {
           public HttpClientConfiguration getClientConfig() {
              return httpClientConfig;
           }

           public Class<?> getVersion() {
              return null;
           }

           public AuthenticationStrategy getAuthenticationStrategy() {
              return auth;
           }
        };

        // Any failure from here back to the start of the try block, including trust store
        // creation, is wrapped into a single RuntimeException.
        Client ret = new ClientFactoryImpl().createClient(inventoryServiceEndpoint.getUri(), clientConfig);

        LOG.info("InventoryService Client created successfully.");
        return ret;
     } catch (Exception e) {
        throw new RuntimeException("Failed to create InventoryService client", e);
     }
  }

  private static final int MAX_LOGIN_ATTEMPTS_PER_REQUEST = 1;
}
