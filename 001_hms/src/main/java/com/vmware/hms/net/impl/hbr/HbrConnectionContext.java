/*
 * Holds the remote handles obtained for one HBR connection: the replication manager, the session
 * manager, and references to the property collector and the storage manager. These sit on top of
 * the client and negotiated API version kept by ConnectionContext. All are final and set once in
 * the constructor. The manager objects are exposed only through protected getters, while the two
 * references are public.
 */
package com.vmware.hms.net.impl.hbr;

import com.vmware.jvsl.sessions.net.ConnectionContext;
import com.vmware.vim.binding.hbr.replica.ReplicationManager;
import com.vmware.vim.binding.hbr.replica.SessionManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.core.types.VmodlVersion;

/**
 * HMS context related to an established HBR connection.
 */
public class HbrConnectionContext extends ConnectionContext {

   private final ReplicationManager replicationManager;
   private final SessionManager sessionManager;
   private final ManagedObjectReference storageManagerRef;
   private final ManagedObjectReference propertyCollectorRef;

   /**
    * The client and version go to the base class, and the four handles are stored as given,
    * without null checks.
    */
   public HbrConnectionContext(Client vmomiClient,
                               VmodlVersion apiVersionNegotiated,
                               ReplicationManager replicationManager,
                               ManagedObjectReference propertyCollectorRef,
                               SessionManager sessionManager,
                               ManagedObjectReference storageManagerRef) {
      super(vmomiClient, apiVersionNegotiated);

      this.replicationManager = replicationManager;
      this.propertyCollectorRef = propertyCollectorRef; 
      this.sessionManager = sessionManager;
      this.storageManagerRef = storageManagerRef;
   }

   protected ReplicationManager getReplicationManager() {
      return replicationManager;
   }

   public ManagedObjectReference getPropertyCollectorRef() {
      return propertyCollectorRef;
   }

   protected SessionManager getSessionManager() {
      return sessionManager;
   }

   public ManagedObjectReference getStorageManagerRef() {
      return storageManagerRef;
   }
}
