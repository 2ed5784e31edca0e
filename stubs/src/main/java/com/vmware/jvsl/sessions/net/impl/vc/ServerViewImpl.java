/* Stand-in for the session library's view of the virtualization manager: one persistent, logged-in
 * connection (pinged every 20 seconds) with its property collector manager, plus the managers the
 * server asks for by name. */
package com.vmware.jvsl.sessions.net.impl.vc;

import com.vmware.jvsl.sessions.net.ConnectionMonitor;
import com.vmware.jvsl.sessions.net.VcConnectionContext;
import com.vmware.jvsl.sessions.net.VcServerView;
import com.vmware.jvsl.sessions.net.impl.AbstractPropertyCollectibleView;
import com.vmware.jvsl.sessions.net.impl.PersistentConnection;
import com.vmware.jvsl.sessions.net.impl.VmomiPingConnectionHandler;
import com.vmware.jvsl.util.MoRef;
import com.vmware.vim.binding.vim.DatastoreNamespaceManager;
import com.vmware.vim.binding.vim.HbrManager;
import com.vmware.vim.binding.vim.UserSession;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;

public class ServerViewImpl extends AbstractPropertyCollectibleView implements VcServerView {
   static final int PING_INTERVAL_MILLIS = 20000;
   /** Fixed ids under which the VC serves these managers. */
   static final String DATASTORE_NAMESPACE_MANAGER_ID = "DatastoreNamespaceManager";
   static final String HBR_MANAGER_ID = "HbrManager";

   public ServerViewImpl(PersistentConnection connection, ScheduledExecutorService pcmPollerExecutor,
         Executor pcmUpdateHandlerExecutor, String monitorName) {
      super(connection, pcmPollerExecutor, pcmUpdateHandlerExecutor, monitorName);
      connectionMonitor.start();
   }

   @Override
   @SuppressWarnings("unchecked")
   public VcConnectionContext getConnectionContext() {
      VcConnectionContext ctx = ((VmomiPingConnectionHandler<VcConnectionContext>) connection
            .getPingConnectionHandler()).getConnectionContext();
      if (ctx == null) {
         throw new IllegalStateException("Not connected");
      }
      return ctx;
   }

   @Override
   public void start() throws InterruptedException, ExecutionException {
      connection.start(PING_INTERVAL_MILLIS, true);
   }

   @Override
   public void stop() throws InterruptedException, ExecutionException {
      connectionMonitor.stop();
      connection.stop();
   }

   public boolean ensureConnected() throws Exception {
      return connection.ensureConnected();
   }

   public boolean isConnected() {
      return connection.isConnected();
   }

   @Override
   public String addMonitor(ConnectionMonitor monitor) {
      return connection.addMonitor(monitor);
   }

   @Override
   public ConnectionMonitor removeMonitor(String registrationID) {
      return connection.removeMonitor(registrationID);
   }

   /** The key of the VC session of this view, null when not logged in. */
   public String getSessionId() {
      UserSession session = getConnectionContext().getUserSession();
      return session == null ? null : session.getKey();
   }

   /** The VC user of this view, null when not logged in. */
   public String getUsername() {
      UserSession session = getConnectionContext().getUserSession();
      return session == null ? null : session.getUserName();
   }

   public DatastoreNamespaceManager getDatastoreNamespaceManager() {
      return createStub(DatastoreNamespaceManager.class,
            new MoRef(DatastoreNamespaceManager.class, DATASTORE_NAMESPACE_MANAGER_ID));
   }

   public HbrManager getHbrManager() {
      return createStub(HbrManager.class, new MoRef(HbrManager.class, HBR_MANAGER_ID));
   }

   @Override
   protected String getPropertyCollectorMoid() {
      return getConnectionContext().getSic().getPropertyCollector().getValue();
   }

   @Override
   public String toString() {
      return "VC view " + connection.getAdapterFactory().getServerUri();
   }
}
