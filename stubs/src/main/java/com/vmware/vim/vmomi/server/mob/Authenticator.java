/* Stand-in for the remote-call runtime's login hook of the managed object browser (MOB): checks a
 * user name and password and answers with the session's auth data (null refuses the login). */
package com.vmware.vim.vmomi.server.mob;

import com.vmware.vim.vmomi.server.session.Session;
import com.vmware.vim.vmomi.server.session.SessionAuthData;

public interface Authenticator {
   void authenticate(String username, String password, Authenticator.Future future);

   interface Future {
      Session getSession();

      void setSessionAuthData(SessionAuthData data);
   }
}
