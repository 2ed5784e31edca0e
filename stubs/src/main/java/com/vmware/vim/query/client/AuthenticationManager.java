/* Stand-in for the inventory (query) service client's login: later calls of the client are signed
 * with the token and the holder's key. */
package com.vmware.vim.query.client;

import com.vmware.vim.query.client.exception.ClientException;
import com.vmware.vim.sso.client.SamlToken;

import java.security.PrivateKey;

public interface AuthenticationManager {
   void loginBySamlToken(SamlToken token, PrivateKey privateKey) throws ClientException;
}
