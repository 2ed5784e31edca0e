/* Stand-in for the session library's ping handler of a persistent connection: runs a connection
 * handler's connect/login/ping/cleanup steps and holds the current connection context. */
package com.vmware.jvsl.sessions.net.impl;

import com.vmware.jvsl.sessions.net.ConnectionContext;

import java.util.concurrent.ExecutionException;

public class VmomiPingConnectionHandler<C extends ConnectionContext> {
   private final ConnectionHandler<C> connectionHandler;
   private volatile C connectionContext;

   public VmomiPingConnectionHandler(ConnectionHandler<C> connectionHandler) {
      if (connectionHandler == null) {
         throw new IllegalArgumentException("connectionHandler");
      }
      this.connectionHandler = connectionHandler;
   }

   /** The context of the current connection; IllegalStateException while not connected. */
   public C getConnectionContext() {
      C ctx = connectionContext;
      if (ctx == null) {
         throw new IllegalStateException("Not connected");
      }
      return ctx;
   }

   public ConnectionHandler<C> getConnectionHandler() {
      return connectionHandler;
   }

   /** Opens a client and logs in; on a failed login the new client is closed again. */
   void connect(SoapStubAdapterFactory factory) throws InterruptedException, ExecutionException {
      C ctx = connectionHandler.connect(factory);
      boolean loggedIn = false;
      try {
         connectionHandler.doLogin(ctx);
         loggedIn = true;
      } finally {
         if (!loggedIn) {
            connectionHandler.disconnect(ctx);
         }
      }
      connectionContext = ctx;
   }

   void ping() throws InterruptedException, ExecutionException {
      connectionHandler.pingSession(getConnectionContext());
   }

   /** Logs out (best effort) and closes the client. */
   void disconnect() {
      C ctx = connectionContext;
      connectionContext = null;
      if (ctx == null) {
         return;
      }
      try {
         connectionHandler.doCleanup(ctx);
      } catch (InterruptedException e) {
         Thread.currentThread().interrupt();
      } catch (Exception e) {
         // the session may already be gone on the server
      } finally {
         connectionHandler.disconnect(ctx);
      }
   }
}
