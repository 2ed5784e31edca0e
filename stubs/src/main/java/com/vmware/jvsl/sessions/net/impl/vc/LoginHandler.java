/* Stand-in for the session library's login step of a virtualization-manager connection. */
package com.vmware.jvsl.sessions.net.impl.vc;

import com.vmware.jvsl.sessions.net.VcConnectionContext;

import java.util.concurrent.ExecutionException;

public interface LoginHandler {
   /** Logs in on the connection's session manager and stores the session in the context. */
   void doLogin(VcConnectionContext ctx) throws InterruptedException, ExecutionException;

   /** Releases what the handler holds (token renewal and the like). */
   void doCleanup() throws InterruptedException, ExecutionException;
}
