/* Stand-in for the SSO client's token parser: accepts a token only when it is signed by one of the
 * token service's signing certificates and valid now. */
package com.vmware.vim.sso.client;

import com.vmware.vim.sso.client.exception.InvalidTokenException;

import java.security.cert.X509Certificate;

public class DefaultTokenFactory {
   public SamlToken parseToken(String tokenXml, X509Certificate[] signingCerts) throws InvalidTokenException {
      return SamlTokenImpl.parse(tokenXml, signingCerts);
   }
}
