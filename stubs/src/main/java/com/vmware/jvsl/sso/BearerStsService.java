/* Stand-in for the SSO library's client of bearer tokens of users. */
package com.vmware.jvsl.sso;

import com.vmware.jvsl.lookupsvc.PlatformService;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.TokenSpec;

import java.security.cert.X509Certificate;

public class BearerStsService extends StsService {

   public BearerStsService(PlatformService stsEndpoint, X509Certificate[] signingCerts) {
      super(stsEndpoint, signingCerts);
   }

   /** Bearer tokens only: the confirmation of the spec is ignored. */
   @Override
   public SamlToken getToken(String userName, String password, TokenSpec spec) {
      TokenSpec bearer = new TokenSpec.Builder(spec.getTokenLifetime())
            .renewable(spec.isRenewable())
            .confirmation(TokenSpec.Confirmation.NONE)
            .delegationSpec(spec.getDelegationSpec())
            .createTokenSpec();
      return super.getToken(userName, password, bearer);
   }

   public SamlToken getToken(String userName, String password) {
      return acquireBearer(userName, password);
   }
}
