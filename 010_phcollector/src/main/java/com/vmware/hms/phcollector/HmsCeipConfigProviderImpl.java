/*
 * Builds a CEIP config provider that authenticates with the SSO token and private key supplied by
 * an HmsPhoneHomeDataProvider. The constructor gives the parent the key store and a first token
 * pair. The overridden HTTP client configuration fetches a new pair for every request context, so
 * later requests do not use the pair captured at construction.
 */
package com.vmware.hms.phcollector;

import com.vmware.ph.phservice.common.cis.sso.SsoTokenProvider;
import com.vmware.ph.sharedcfg.ceip.provider.impl.CeipConfigProviderImpl;
import com.vmware.ph.sharedcfg.ceip.provider.util.AuthenticateHttpClientConfigurationUtil;
import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;
import com.vmware.vim.vmomi.core.impl.RequestContextImpl;

import java.net.URISyntaxException;

public class HmsCeipConfigProviderImpl extends CeipConfigProviderImpl {
   private final HmsPhoneHomeDataProvider dataProvider;

   /**
    * Static because it runs inside the super(...) argument list, before any instance field exists.
    * Checked key-store exceptions from getPrivateKey surface as RuntimeException, which aborts
    * construction.
    */
   private static SsoTokenProvider.TokenKeyPair getTokenPair(HmsPhoneHomeDataProvider dataProvider) {
      SsoTokenProvider.TokenKeyPair pair = new SsoTokenProvider.TokenKeyPair();
      pair.token = dataProvider.getToken();
      try {
         pair.key = dataProvider.getPrivateKey();
      } catch (Exception exc) {
         throw new RuntimeException(exc);
      }
      return pair;
   }
   
   public HmsCeipConfigProviderImpl(String lookupServiceUrl,
         ThumbprintVerifier thumbprintVerifier,
         HmsPhoneHomeDataProvider dataProvider) throws URISyntaxException {
      super(lookupServiceUrl, dataProvider.getKeyStore(), thumbprintVerifier, 
            getTokenPair(dataProvider));
      this.dataProvider = dataProvider;    
   }

   @Override
   public AuthenticateHttpClientConfigurationUtil getAuthHttpClientConfUtil() {
      return new AuthenticateHttpClientConfigurationUtil() {
         @Override
         public RequestContextImpl getRequestContext(SsoTokenProvider.TokenKeyPair ssoTokenKeyPair) {
            // The pair passed in is ignored in favour of one fetched just now from the data
            // provider.
            return super.getRequestContext(getTokenPair(dataProvider));
         }
      };
   }   
}
