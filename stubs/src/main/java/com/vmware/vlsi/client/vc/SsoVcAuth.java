/* Stand-in for the helper library's login to the virtualization manager with a SAML token: the
 * session manager's loginByToken call carries the token; the session cookie keeps the client
 * logged in; logout ends the session. */
package com.vmware.vlsi.client.vc;

import com.vmware.vim.binding.vim.SessionManager;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.core.Stub;
import com.vmware.vlsi.client.sso.TokenAuthenticator;

import java.security.PrivateKey;

public class SsoVcAuth extends TokenAuthenticator {
   private final String locale;

   public SsoVcAuth(PrivateKey privateKey, SamlToken token, String locale) {
      super(privateKey, token);
      this.locale = locale;
   }

   private SessionManager sessionManager(Client client) {
      return client.createStub(SessionManager.class,
            VcFactory.serviceInstance(client).getContent().getSessionManager());
   }

   @Override
   public void login(Client client) throws Exception {
      SessionManager sm = sessionManager(client);
      ((Stub) sm)._setRequestContext(signedContext());
      sm.loginByToken(locale);
   }

   @Override
   public void logout(Client client) {
      sessionManager(client).logout();
   }
}
