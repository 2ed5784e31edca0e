/* Stand-in for the security library's lookup of the user session an incoming call belongs to. */
package com.vmware.jvsl.security.authentication;

import com.vmware.vim.vmomi.server.Activation;

public interface UserSessionLookup {
   /** @return the session of the call, or null when the call has none */
   UserSession findUserSession(Activation activation);
}
