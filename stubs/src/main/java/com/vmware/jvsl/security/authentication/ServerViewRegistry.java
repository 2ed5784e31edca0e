/* Stand-in for the security library's registry of the per-session views opened to remote servers. */
package com.vmware.jvsl.security.authentication;

import com.vmware.jvsl.sessions.net.Server;
import com.vmware.jvsl.sessions.net.ServerView;

public interface ServerViewRegistry extends ServerViewLookup {
   <V extends ServerView<?>> void registerView(String sessionId, Server<V> server, V view);

   <V extends ServerView<?>> V unregisterView(String sessionId, Server<V> server);
}
