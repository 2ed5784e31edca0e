/* Stand-in for the session library's connection life-cycle steps: open a context, log in, ping, clean up. */
package com.vmware.jvsl.sessions.net.impl;

import com.vmware.jvsl.sessions.net.ConnectionContext;

import java.util.concurrent.ExecutionException;

public interface ConnectionHandler<C extends ConnectionContext> {

   /** Opens a client to the server and reads what the context needs (no login yet). */
   C connect(SoapStubAdapterFactory stubAdapterFactory) throws InterruptedException, ExecutionException;

   void doLogin(C ctx) throws InterruptedException, ExecutionException;

   void pingSession(C ctx) throws InterruptedException, ExecutionException;

   void doCleanup(C ctx) throws InterruptedException, ExecutionException;

   /** Closes the context's client. */
   void disconnect(C ctx);
}
