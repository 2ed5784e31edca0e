/* Stand-in for the helper library's token service client: acquires bearer tokens for a user name
 * and password from the STS endpoint (through the SSO library's bearer token client). */
package com.vmware.vlsi.client.sso;

import com.vmware.jvsl.lookupsvc.PlatformService;
import com.vmware.jvsl.sso.BearerStsService;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.TokenSpec;

import java.security.cert.X509Certificate;

public class StsService {
   /** Lifetime asked for a bearer token, in seconds. */
   public static final long TOKEN_LIFETIME_SECONDS = 600L;

   private final PlatformService stsEndpoint;
   private final X509Certificate[] stsCerts;

   public StsService(PlatformService stsEndpoint, X509Certificate[] stsCerts) {
      this.stsEndpoint = stsEndpoint;
      this.stsCerts = stsCerts;
   }

   public SamlToken acquireBearer(String user, String password) throws Exception {
      return new BearerStsService(stsEndpoint, stsCerts).getToken(user, password,
            new TokenSpec.Builder(TOKEN_LIFETIME_SECONDS).createTokenSpec());
   }
}
