/* Stand-in for the telemetry service library: supplies the SSO token and its holder-of-key private
 * key that authenticate calls to the telemetry configuration service. */
package com.vmware.ph.phservice.common.cis.sso;

import com.vmware.vim.sso.client.SamlToken;

import java.security.PrivateKey;

public interface SsoTokenProvider {
   TokenKeyPair getTokenKeyPair();

   /** A token and the private key of its holder. */
   class TokenKeyPair {
      public SamlToken token;
      public PrivateKey key;
   }
}
