/*
 * Provides a view of one hbrsrv over a PersistentConnection that is checked by periodic pings. The
 * constructor builds the connection with a per-server ping logger and monitor name, then starts
 * the inherited connectionMonitor. start opens the connection with a 20 second ping interval. The
 * manager getters return stubs bound to fixed managed object ids. Monitor registration, reconnect
 * checks and reset are passed straight to the connection.
 */
package com.vmware.hms.net.impl.hbr;

import com.vmware.hms.net.HbrServerView;
import com.vmware.jvsl.sessions.net.ConnectionMonitor;
import com.vmware.jvsl.sessions.net.impl.AbstractPropertyCollectibleView;
import com.vmware.jvsl.sessions.net.impl.ConnectionHandler;
import com.vmware.jvsl.sessions.net.impl.PersistentConnection;
import com.vmware.jvsl.sessions.net.impl.SoapStubAdapterFactory;
import com.vmware.jvsl.sessions.net.impl.VmomiPingConnectionHandler;
import com.vmware.jvsl.util.MoRef;
import com.vmware.vim.binding.hbr.replica.BrokerManager;
import com.vmware.vim.binding.hbr.replica.ReplicationManager;
import com.vmware.vim.binding.hbr.replica.ServerManager;
import com.vmware.vim.binding.hbr.replica.SessionManager;

import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;

import org.slf4j.LoggerFactory;

public class HbrServerViewImpl
   extends AbstractPropertyCollectibleView
   implements HbrServerView
{
   /**
    * Interval in milliseconds between ping requests
    */
   private static final int PING_INTERVAL = 20000;

   public HbrServerViewImpl(
      SoapStubAdapterFactory adapterFactory,
      ConnectionHandler<HbrConnectionContext> connectionHandler,
      ScheduledExecutorService pcmPollerExecutor,
      Executor pcmUpdateHandlerExecutor, UUID serverUuid)
   {
      // The server uuid is placed in both the ping logger name and the monitor name, so each
      // server's output stays separate.
      super(
         new PersistentConnection(
            adapterFactory,
            connectionHandler,
            LoggerFactory.getLogger("hms.net.hbr.ping.svr." + serverUuid)),
         pcmPollerExecutor,
         pcmUpdateHandlerExecutor,
         "hms.monitor.hbr." + serverUuid);
      // connectionMonitor is inherited; it starts here at construction, before start opens the
      // connection.
      connectionMonitor.start();
   }

   @Override
   public ReplicationManager getReplicationManager()
   {
      // Each call asks createStub for a stub bound to the fixed id "HbrServer"; the other getters
      // do the same with their own ids.
      return createStub(
         ReplicationManager.class,
         new MoRef(
            ReplicationManager.class,
            "HbrServer"));
   }

   @Override
   public SessionManager getSessionManager()
   {
      return createStub(
         SessionManager.class,
         new MoRef(
            SessionManager.class,
            "HbrSessionManager"));
   }

   @Override
   public ServerManager getServerManager()
   {
      return createStub(
         ServerManager.class,
         new MoRef(
            ServerManager.class,
            "HbrServerManager"));
   }

   @Override
   public BrokerManager getBrokerManager()
   {
      return createStub(
         BrokerManager.class,
         new MoRef(BrokerManager.class,
            "HbrBrokerManager"));
   }

   @Override
   public HbrConnectionContext getConnectionContext()
   {
      // The cast requires the connection's ping handler to be a VmomiPingConnectionHandler; any
      // other handler type throws ClassCastException.
      VmomiPingConnectionHandler<HbrConnectionContext> ch =
         (VmomiPingConnectionHandler<HbrConnectionContext>) connection
            .getPingConnectionHandler();
      return ch.getConnectionContext();
   }

   @Override
   public void start() throws InterruptedException, ExecutionException
   {
      // Passing null means a failed first connect is only rethrown, with no callback run.
      start(null); // there is no callback available
   }

   @Override
   public void start(Runnable initialConnectFailureHandler)
      throws InterruptedException, ExecutionException
   {
      // Locking on the connection keeps this start from interleaving with other code that locks
      // the same object.
      synchronized (connection) {
         try {
            connection.start(PING_INTERVAL, true);
         } catch (InterruptedException ie) {
            // For interrupts, execution failures and runtime exceptions alike, the handler runs
            // first and the same exception is then rethrown. Errors that are none of these skip
            // the handler.
            if (initialConnectFailureHandler != null) {
               initialConnectFailureHandler.run();
            }
            throw ie;
         } catch (ExecutionException ee) {
            if (initialConnectFailureHandler != null) {
               initialConnectFailureHandler.run();
            }
            throw ee;
         } catch (RuntimeException re) {
            if (initialConnectFailureHandler != null) {
               initialConnectFailureHandler.run();
            }
            throw re;
         }
      }
   }

   @Override
   public void stop() throws InterruptedException, ExecutionException
   {
      // connectionMonitor is stopped before the connection, the reverse of the construction order.
      connectionMonitor.stop();
      connection.stop();
   }

   public void reset(HbrSoapStubAdapterFactory newStubAdapterFactory)
      throws InterruptedException, ExecutionException
   {
      // Reset connection to set new stub adapter factory
      connection.reset(newStubAdapterFactory);
   }

   @Override
   public boolean ensureConnected() throws Exception
   {
      return connection.ensureConnected();
   }

   @Override
   public String addMonitor(ConnectionMonitor monitor)
   {
      return connection.addMonitor(monitor);
   }

   @Override
   public ConnectionMonitor removeMonitor(String registrationID)
   {
      return connection.removeMonitor(registrationID);
   }

   protected String getPropertyCollectorMoid()
   {
      // The property collector id comes from the connection context, so it relies on the same cast
      // as getConnectionContext.
      return getConnectionContext().getPropertyCollectorRef().getValue();
   }
}
