/* Stand-in for the session library's source of an existing virtualization-manager session to log in with. */
package com.vmware.jvsl.sessions.net;

public interface VcSessionProvider {
   String getSessionCookie();

   String getLocaleId();

   String getSessionId();

   String getUsername();
}
