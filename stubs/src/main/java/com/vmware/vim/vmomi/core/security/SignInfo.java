/* Stand-in for the remote-call runtime's signing information of a call: the holder's private key
 * and the SAML token that goes with the call. */
package com.vmware.vim.vmomi.core.security;

import com.vmware.vim.sso.client.SamlToken;

import java.security.PrivateKey;

public interface SignInfo {
   PrivateKey getPrivateKey();

   SamlToken getSamlToken();
}
