/* Stand-in for the SSO client's token service. */
package com.vmware.vim.sso.client;

import com.vmware.vim.sso.client.exception.SsoException;

public interface SecurityTokenService {
   /** A token for a user who proves its password. */
   SamlToken acquireToken(String userName, String password, TokenSpec spec) throws SsoException;

   /** A token for the holder-of-key certificate's own principal (solution user). */
   SamlToken acquireTokenByCertificate(TokenSpec spec) throws SsoException;

   /** A token issued on the strength of another token (delegation, act-as). */
   SamlToken acquireTokenByToken(SamlToken token, TokenSpec spec) throws SsoException;

   /** The token with a new lifetime (seconds). */
   SamlToken renewToken(SamlToken token, long lifetimeSeconds) throws SsoException;
}
