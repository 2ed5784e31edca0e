/*
 * Groups the shared runtime services that managed object actions need into one immutable holder.
 * The server registry, executor, user session lookup, locks manager, change monitor and server
 * GUID are all passed in at construction and only read back through getters.
 */
package com.vmware.hms;

import com.vmware.hms.db.LocksManager;
import com.vmware.hms.net.ServerRegistryHms;
import com.vmware.hms.updates.ChangeMonitor;
import com.vmware.jvsl.security.authentication.UserSessionLookup;

import java.util.concurrent.ExecutorService;

/**
 * A object that holds the runtime context needed to run ManagedObject actions.
 */
public class ManagedObjectContext {

   public static final String SPRING_IDENTIFIER = "moContext";

   /**
    * All fields are final and set once in the constructor. Nothing is checked for null, so each
    * getter returns exactly what the constructor was given.
    */
   private final ServerRegistryHms srvRegistry;
   private final ExecutorService executor;
   private final UserSessionLookup sessionManager;
   private final LocksManager lockManager;
   private final ChangeMonitor updatesMonitor;
   private final String serverGuid;

   /**
    * Constructs an instance holding the supplied components.
    */
   public ManagedObjectContext(ServerRegistryHms registry, ExecutorService executor,
         UserSessionLookup sessionManager, LocksManager lockManager,
         ChangeMonitor updatesMonitor, String serverGuid) {
      this.srvRegistry = registry;
      this.executor = executor;
      this.sessionManager = sessionManager;
      this.lockManager = lockManager;
      this.updatesMonitor = updatesMonitor;
      this.serverGuid = serverGuid;
   }

   public ServerRegistryHms getServers() {
      return this.srvRegistry;
   }

   public ExecutorService getExecutor() {
      return executor;
   }

   /**
    * Returns the object stored in the sessionManager field.
    */
   public UserSessionLookup getHmsUserSessionLookup() {
      return sessionManager;
   }

   public LocksManager getLockManager() {
      return lockManager;
   }

   public ChangeMonitor getUpdatesMonitor() {
      return updatesMonitor;
   }

   public String getServerGuid() {
      return serverGuid;
   }

}
