/*
 * Adds a ManagedObjectContext, fixed at construction, to the reference-holding base. Subclasses
 * get shortcuts to the server registry, executor, lock manager and change monitor, each read from
 * that context on every call. Every object built with the same context therefore shares those
 * services.
 */
package com.vmware.hms;

import com.vmware.hms.db.LocksManager;
import com.vmware.hms.net.ServerRegistryHms;
import com.vmware.hms.updates.ChangeMonitor;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.concurrent.ExecutorService;

public class ManagedObjectWithContext extends ManagedObjectImpl {

   private final ManagedObjectContext moContext;

   protected ManagedObjectWithContext(
         ManagedObjectReference moRef,
         ManagedObjectContext context) {
      super(moRef);
      this.moContext = context;
   }

   protected ManagedObjectWithContext(
         String type,
         String value,
         ManagedObjectContext context) throws NotInitializedException {
      // The context must be non-null here, because its server GUID is read to build the reference.
      // The other constructor stores the context without reading it.
      super(type, value, context.getServerGuid());
      this.moContext = context;
   }

   protected ManagedObjectContext getContext() {
      return this.moContext;
   }

   protected ServerRegistryHms getServers() {
      return this.moContext.getServers();
   }

   protected ExecutorService getExecutor() {
      return this.moContext.getExecutor();
   }

   protected LocksManager getLockManager() {
      return this.moContext.getLockManager();
   }

   protected ChangeMonitor getChangeMonitor() {
      return this.moContext.getUpdatesMonitor();
   }
}
