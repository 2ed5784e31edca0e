/* Stand-in for the helper library's login to the virtualization manager: the address to reach and
 * how to authenticate there (user name and password, or a holder-of-key SAML token whose key signs
 * the login). authenticate returns the session, or null for an anonymous connection. */
package com.vmware.jvsl.run;

import com.vmware.vim.binding.vim.SessionManager;
import com.vmware.vim.binding.vim.UserSession;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.vmomi.core.Stub;
import com.vmware.vim.vmomi.core.impl.RequestContextImpl;
import com.vmware.vim.vmomi.core.security.impl.SignInfoImpl;

import java.security.PrivateKey;

public class VcLogin {

   private final String host;
   private final int port;
   private final String user;
   private final String password;

   public VcLogin(String host, int port) {
      this(host, port, null, null);
   }

   public VcLogin(String host, int port, String user, String password) {
      this.host = host;
      this.port = port;
      this.user = user;
      this.password = password;
   }

   /** A login with a SAML token, the calls signed with privateKey. */
   public static VcLogin build(String host, int port, final SamlToken token, final PrivateKey privateKey) {
      return new VcLogin(host, port) {
         @Override
         protected UserSession authenticate(SessionManager sm) throws Exception {
            final RequestContextImpl ctx = new RequestContextImpl();
            ctx.setSignInfo(new SignInfoImpl(privateKey, token));
            ((Stub) sm)._setRequestContext(ctx);
            try {
               return sm.loginByToken(null);
            } finally {
               ((Stub) sm)._setRequestContext(null);
            }
         }
      };
   }

   public String getHost() {
      return host;
   }

   public int getPort() {
      return port;
   }

   /** Logs in with the user name and password; without a user name, no login is made (null). */
   protected UserSession authenticate(SessionManager sm) throws Exception {
      if (user == null) {
         return null;
      }
      return sm.login(user, password, null);
   }
}
