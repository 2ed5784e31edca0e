/*
 * Wraps a PersistentConnection that pings an HMS server, and hands out stubs for the replication
 * and replica managers. Their references come from the service instance content in the connection
 * context, which the connection's ping handler holds and which is read afresh on each call. start,
 * stop, monitor registration and the connection checks all pass straight through to the
 * connection.
 */
package com.vmware.hms.net.impl.hms;

import com.vmware.hms.net.HmsConnectionContext;
import com.vmware.hms.net.HmsServerView;
import com.vmware.jvsl.sessions.net.ConnectionMonitor;
import com.vmware.jvsl.sessions.net.impl.ConnectionHandler;
import com.vmware.jvsl.sessions.net.impl.PersistentConnection;
import com.vmware.jvsl.sessions.net.impl.SoapStubAdapterFactory;
import com.vmware.jvsl.sessions.net.impl.VmomiPingConnectionHandler;
import com.vmware.vim.binding.hms.ReplicaManager;
import com.vmware.vim.binding.hms.ReplicationManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerViewImpl implements HmsServerView {

   /**
    * The ping interval passed to the connection on start: 20000 ms, that is, every 20 seconds.
    */
   private static final int PING_INTERVAL_MILLIS = 20000;

   private final Logger log;
   private final PersistentConnection connection;

   public ServerViewImpl(SoapStubAdapterFactory adapterFactory,
         ConnectionHandler<HmsConnectionContext> connectionHandler,
         Logger log) {
      this(new PersistentConnection(adapterFactory, connectionHandler, log), log);
   }

   /**
    * A null logger is replaced by one whose name includes this instance's hash code, so each such
    * view still logs under its own name.
    */
   public ServerViewImpl(PersistentConnection connection, Logger log) {
      if (log == null) {
         this.log = LoggerFactory.getLogger("hms.net.view." + hashCode());
      } else {
         this.log = log;
      }
      this.connection = connection;
   }

   @Override
   public ReplicationManager getReplicationManager() {
      // The reference is looked up on every call rather than cached, so after a reconnect the stub
      // uses the current context's reference.
      ManagedObjectReference moref = getConnectionContext().getSic().getReplicationManager();

      return createStub(ReplicationManager.class, moref);
   }

   @Override
   public ReplicaManager getReplicaManager() {
      ManagedObjectReference moref = getConnectionContext().getSic().getReplicaManager();

      return createStub(ReplicaManager.class, moref);
   }

   public HmsConnectionContext getConnectionContext() {
      // The cast requires the connection's ping handler to be a VmomiPingConnectionHandler; any
      // other type throws ClassCastException here.
      VmomiPingConnectionHandler<HmsConnectionContext> ch =
            (VmomiPingConnectionHandler<HmsConnectionContext>) connection.getPingConnectionHandler();
      return ch.getConnectionContext();
   }

   public void start() throws InterruptedException, ExecutionException {
      connection.start(PING_INTERVAL_MILLIS, true);
   }

   public void stop() throws InterruptedException, ExecutionException {
      connection.stop();
   }

   public String toString() {
      StringBuilder objString = new StringBuilder(360);
      // Any failure while reading the endpoint is logged, and the text built so far is returned,
      // so toString does not throw.
      try {
         objString.append(super.toString());
         objString.append(" to server ");
         objString.append(getConnectionContext().getVmomiClient().getBinding().getEndpointUri());
      } catch (Throwable t) {
         log.error("Error ", t);
      }
      return objString.toString();
   }

   public boolean ensureConnected() throws Exception {
      return connection.ensureConnected();
   }

   public String addMonitor(ConnectionMonitor monitor) {
      return connection.addMonitor(monitor);
   }

   public ConnectionMonitor removeMonitor(String registrationID) {
      return connection.removeMonitor(registrationID);
   }

   public boolean isConnected() {
      return connection.isConnected();
   }

}
