/* Stand-in for the telemetry service library's SSO token provider: only its pair of SSO token and
 * holder-of-key private key, which authenticates calls to the telemetry configuration service. */
package com.vmware.ph.phservice.common.cis.sso;

import com.vmware.vim.sso.client.SamlToken;

import java.security.PrivateKey;

public interface SsoTokenProvider {
   /** A token and the private key of its holder. */
   class TokenKeyPair {
      public SamlToken token;
      public PrivateKey key;
   }
}
