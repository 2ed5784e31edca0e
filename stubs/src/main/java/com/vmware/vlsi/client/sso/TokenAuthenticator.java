/* Stand-in for the helper library's login strategy that signs every call of a client with a SAML
 * token (and the holder's key, if any), through the client's request context provider. */
package com.vmware.vlsi.client.sso;

import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.core.impl.RequestContextImpl;
import com.vmware.vim.vmomi.core.security.impl.SignInfoImpl;
import com.vmware.vlsi.client.Authenticator;

import java.security.PrivateKey;

public class TokenAuthenticator extends Authenticator {
   protected final PrivateKey privateKey;
   protected final SamlToken token;

   public TokenAuthenticator(PrivateKey privateKey, SamlToken token) {
      this.privateKey = privateKey;
      this.token = token;
   }

   /** A request context that signs a call with the token. */
   protected RequestContextImpl signedContext() {
      RequestContextImpl ctx = new RequestContextImpl();
      ctx.setSignInfo(new SignInfoImpl(privateKey, token));
      return ctx;
   }

   @Override
   public void login(Client client) throws Exception {
      client.getConfiguration().setRequestContextProvider(this::signedContext);
   }
}
