/* Stand-in for the helper library's login to the SSO administration service: its calls carry the
 * given SAML token. */
package com.vmware.vlsi.client.sso;

import com.vmware.vim.sso.client.SamlToken;

import java.security.PrivateKey;

public class SsoAdminServiceAuthenticator extends TokenAuthenticator {
   public SsoAdminServiceAuthenticator(PrivateKey privateKey, SamlToken token) {
      super(privateKey, token);
   }
}
