/*
 * Talks to one replication (HBR) server through a SOAP stub adapter factory. The server knows this
 * management server by the client certificate of the TLS connection, so there is no separate login
 * call: doLogin checks that the new connection is accepted by reading the replication traffic
 * address, and pingSession does the same read later. createContext builds an HbrConnectionContext
 * from a fresh client, with stubs of the replication and session managers and references to the
 * property collector and storage manager under their fixed ids. Every method that opens its own
 * client shuts it down, except createContext when it succeeds, where the new context keeps it.
 * When the server refuses the connection (InvalidLogin), the error handler given at construction,
 * if any, is told that the server does not know this management server's session user.
 */
package com.vmware.hms.net.impl.hbr;

import com.vmware.jvsl.sessions.net.impl.AbstractConnectionHandler;
import com.vmware.jvsl.sessions.net.impl.SoapStubAdapterFactory;
import com.vmware.jvsl.util.MoRef;
import com.vmware.vim.binding.hbr.replica.ReplicationManager;
import com.vmware.vim.binding.hbr.replica.SessionManager;
import com.vmware.vim.binding.hbr.replica.fault.InvalidLogin;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.Client;

import java.util.UUID;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectionHandlerImpl extends AbstractConnectionHandler<HbrConnectionContext> {
   private static final Logger LOG = LoggerFactory.getLogger(ConnectionHandlerImpl.class);

   static final String REPLICATION_MANAGER_ID = "HbrServer";
   static final String SESSION_MANAGER_ID = "HbrSessionManager";
   static final String PROPERTY_COLLECTOR_ID = "HbrPropertyCollector";
   static final String STORAGE_MANAGER_ID = "HbrStorageManager";

   private final boolean isHostBased;
   private final UUID hbrUuid;
   private final HbrServerGatewayImpl.ErrorHandler errorHandler;
   /** Host id of the factory the last context was created with. */
   private volatile String hostId;

   public ConnectionHandlerImpl(boolean isHostBased, UUID hbrUuid) {
      this(isHostBased, hbrUuid, null);
   }

   public ConnectionHandlerImpl(boolean isHostBased, UUID hbrUuid, HbrServerGatewayImpl.ErrorHandler errorHandler) {
      this.isHostBased = isHostBased;
      this.hbrUuid = hbrUuid;
      this.errorHandler = errorHandler;
   }

   public boolean isHostBased() {
      return isHostBased;
   }

   public UUID getHbrUuid() {
      return hbrUuid;
   }

   /**
    * The id of the host the server runs on, as known from the connection's adapter factory; null
    * for servers that are not host based or before the first connection.
    */
   protected String getHostId() {
      return hostId;
   }

   @Override
   protected HbrConnectionContext createContext(SoapStubAdapterFactory stubAdapterFactory) {
      if (stubAdapterFactory instanceof HbrSoapStubAdapterFactory) {
         hostId = ((HbrSoapStubAdapterFactory) stubAdapterFactory).getHostId();
      }
      HbrConnectionContext context = null;
      Client client = stubAdapterFactory.createAdapter();
      try {
         ReplicationManager replicationManager = client.createStub(ReplicationManager.class,
               new MoRef(ReplicationManager.class, REPLICATION_MANAGER_ID));
         SessionManager sessionManager = client.createStub(SessionManager.class,
               new MoRef(SessionManager.class, SESSION_MANAGER_ID));
         ManagedObjectReference propertyCollectorRef = new MoRef("PropertyCollector", PROPERTY_COLLECTOR_ID);
         ManagedObjectReference storageManagerRef = new MoRef("HbrStorageManager", STORAGE_MANAGER_ID);
         context = new HbrConnectionContext(client, stubAdapterFactory.getVersion(), replicationManager,
               propertyCollectorRef, sessionManager, storageManagerRef);
      } finally {
         if (context == null) {
            client.shutdown();
         }
      }
      return context;
   }

   @Override
   public void doLogin(HbrConnectionContext ctx) throws InterruptedException, ExecutionException {
      checkAccepted(ctx);
      LOG.debug("Connected to VR Server {} (host based: {}, host: {})", hbrUuid, isHostBased, getHostId());
   }

   @Override
   public void pingSession(HbrConnectionContext ctx) throws InterruptedException, ExecutionException {
      checkAccepted(ctx);
   }

   private void checkAccepted(HbrConnectionContext ctx) throws ExecutionException {
      try {
         ctx.getReplicationManager().getReplicationTrafficIpAddress();
      } catch (InvalidLogin e) {
         if (errorHandler != null && hbrUuid != null) {
            errorHandler.onUserSessionNotFound(hbrUuid.toString());
         }
         throw new ExecutionException(e);
      }
   }
}
