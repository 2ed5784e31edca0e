/* Stand-in for the security library's lookup of the per-session views opened to remote servers. */
package com.vmware.jvsl.security.authentication;

import com.vmware.jvsl.sessions.net.Server;
import com.vmware.jvsl.sessions.net.ServerView;

public interface ServerViewLookup {
   ServerView<?> findView(String sessionId, Server<?> server);
}
