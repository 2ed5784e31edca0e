/* Stand-in for the telemetry configuration library: turns an SSO token and its holder key into the
 * request context that signs calls to the telemetry configuration service. */
package com.vmware.ph.sharedcfg.ceip.provider.util;

import com.vmware.ph.phservice.common.cis.sso.SsoTokenProvider;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.vmomi.core.impl.RequestContextImpl;
import com.vmware.vim.vmomi.core.security.SignInfo;

import java.security.PrivateKey;

public class AuthenticateHttpClientConfigurationUtil {

   public RequestContextImpl getRequestContext(SsoTokenProvider.TokenKeyPair ssoTokenKeyPair) {
      final SamlToken token = ssoTokenKeyPair.token;
      final PrivateKey key = ssoTokenKeyPair.key;
      RequestContextImpl context = new RequestContextImpl();
      context.setSignInfo(new SignInfo() {
         @Override
         public PrivateKey getPrivateKey() {
            return key;
         }

         @Override
         public SamlToken getSamlToken() {
            return token;
         }
      });
      return context;
   }
}
