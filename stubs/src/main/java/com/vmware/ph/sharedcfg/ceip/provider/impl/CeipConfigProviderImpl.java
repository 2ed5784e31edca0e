/* Stand-in for the telemetry configuration library: answers whether CEIP is enabled. The consent is
 * the setting "ph.ceip.enabled" (system property, or environment variable PH_CEIP_ENABLED; off when
 * unset). Each question first builds a signed request context from the current token pair, as a
 * call to the configuration service would; without a usable token the answer is no. */
package com.vmware.ph.sharedcfg.ceip.provider.impl;

import com.vmware.ph.config.ceip.CeipConfigProvider;
import com.vmware.ph.phservice.common.cis.sso.SsoTokenProvider;
import com.vmware.ph.sharedcfg.ceip.provider.util.AuthenticateHttpClientConfigurationUtil;
import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;
import com.vmware.vim.vmomi.core.impl.RequestContextImpl;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CeipConfigProviderImpl implements CeipConfigProvider {
   public static final String CEIP_ENABLED_PROPERTY = "ph.ceip.enabled";
   public static final String CEIP_ENABLED_ENV = "PH_CEIP_ENABLED";

   private static final Logger LOG = LoggerFactory.getLogger(CeipConfigProviderImpl.class);

   private final URI lookupServiceUri;
   private final KeyStore keyStore;
   private final ThumbprintVerifier thumbprintVerifier;
   private final SsoTokenProvider.TokenKeyPair tokenKeyPair;

   public CeipConfigProviderImpl(String lookupServiceUrl, KeyStore keyStore,
                                 ThumbprintVerifier thumbprintVerifier,
                                 SsoTokenProvider.TokenKeyPair tokenKeyPair) throws URISyntaxException {
      this.lookupServiceUri = new URI(lookupServiceUrl);
      this.keyStore = keyStore;
      this.thumbprintVerifier = thumbprintVerifier;
      this.tokenKeyPair = tokenKeyPair;
   }

   public URI getLookupServiceUri() {
      return lookupServiceUri;
   }

   public AuthenticateHttpClientConfigurationUtil getAuthHttpClientConfUtil() {
      return new AuthenticateHttpClientConfigurationUtil();
   }

   @Override
   public boolean isCeipEnabled() {
      try {
         RequestContextImpl context = getAuthHttpClientConfUtil().getRequestContext(tokenKeyPair);
         if (context.getSignInfo() == null || context.getSignInfo().getSamlToken() == null) {
            LOG.debug("No SSO token - CEIP state unknown, treated as disabled");
            return false;
         }
      } catch (RuntimeException e) {
         LOG.warn("Cannot authenticate to read the CEIP state - treated as disabled", e);
         return false;
      }
      String value = System.getProperty(CEIP_ENABLED_PROPERTY);
      if (value == null) {
         value = System.getenv(CEIP_ENABLED_ENV);
      }
      return Boolean.parseBoolean(value);
   }
}
