/* Stand-in for the SSO library's token service client (STS) at the endpoint the lookup service names;
 * tokens are accepted only when signed by the given signing certificates. This base asks for bearer
 * tokens with a user name and password. */
package com.vmware.jvsl.sso;

import com.vmware.jvsl.lookupsvc.PlatformService;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.StsClient;
import com.vmware.vim.sso.client.TokenSpec;
import com.vmware.vim.sso.client.exception.SsoException;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

public class StsService {
   /** Lifetime of the tokens asked for without a token spec: 10 minutes. */
   public static final long DEFAULT_TOKEN_LIFETIME_SECONDS = TimeUnit.MINUTES.toSeconds(10);

   protected final PlatformService stsEndpoint;
   protected final X509Certificate[] signingCerts;

   public StsService(PlatformService stsEndpoint, X509Certificate[] signingCerts) {
      if (stsEndpoint == null) {
         throw new IllegalArgumentException("No token service endpoint");
      }
      this.stsEndpoint = stsEndpoint;
      this.signingCerts = signingCerts;
   }

   public X509Certificate[] getSigningCerts() {
      return signingCerts;
   }

   /** A token service call. */
   protected interface Call<T> {
      T run() throws SsoException;
   }

   /** Runs the call; an SSO fault becomes an StsException with the fault as cause. */
   protected static <T> T unchecked(Call<T> call) {
      try {
         return call.run();
      } catch (SsoException e) {
         throw new StsException(e.getMessage(), e);
      }
   }

   protected StsClient client(PrivateKey holderKey, X509Certificate holderCert) {
      return new StsClient(stsEndpoint.getUrl(), stsEndpoint.getThumbprint(), signingCerts, holderKey, holderCert);
   }

   /** A token for a user who proves its password. */
   public SamlToken getToken(String userName, String password, TokenSpec spec) {
      return unchecked(() -> client(null, null).acquireToken(userName, password, spec));
   }

   /** A delegable bearer token for a user who proves its password. */
   public SamlToken acquireBearer(String userName, String password) {
      return getToken(userName, password, new TokenSpec.Builder(DEFAULT_TOKEN_LIFETIME_SECONDS)
            .confirmation(TokenSpec.Confirmation.NONE)
            .delegationSpec(new TokenSpec.DelegationSpec(true))
            .createTokenSpec());
   }
}
