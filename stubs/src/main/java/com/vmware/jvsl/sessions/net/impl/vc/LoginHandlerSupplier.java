/* Stand-in for the session library's source of the login handler a user's connections log in with. */
package com.vmware.jvsl.sessions.net.impl.vc;

public interface LoginHandlerSupplier {
   LoginHandler getLoginHandler();
}
