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

   /**
    * The context of the current connection, null while none is open. A connection whose login
    * failed keeps its context (the server's content is read before the login), as the server's
    * pairing reads the peer's content before the peer accepts its login and tests for null.
    */
   public C getConnectionContext() {
      return connectionContext;
   }

   public ConnectionHandler<C> getConnectionHandler() {
      return connectionHandler;
   }

   /**
    * Opens a client, makes it the current context (closing the one before) and logs in; a failed
    * login is thrown and the next connect replaces the context.
    */
   void connect(SoapStubAdapterFactory factory) throws InterruptedException, ExecutionException {
      C ctx = connectionHandler.connect(factory);
      C old = connectionContext;
      connectionContext = ctx;
      if (old != null) {
         connectionHandler.disconnect(old);
      }
      connectionHandler.doLogin(ctx);
   }

   void ping() throws InterruptedException, ExecutionException {
      C ctx = connectionContext;
      if (ctx == null) {
         throw new IllegalStateException("Not connected");
      }
      connectionHandler.pingSession(ctx);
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
