/*
 * Watches the roleList property of the local vCenter's AuthorizationManager through a
 * property-collector filter. Whenever a role change arrives, it schedules a refresh of the
 * CachedPrivilegeSupplier. The base monitoring bean calls getServerView and prepareFilterSpec to
 * set up the subscription, then passes each update to processObjectUpdate. A shared
 * AtomicReference holds the latest submitted refresh task so that a burst of updates ends in one
 * pending refresh.
 */
package com.vmware.hms.security.authorization;

import com.vmware.hms.monitor.impl.AbstractMonitoringBean;
import com.vmware.hms.net.ServerRegistryHms;
import com.vmware.jvsl.security.authorization.CachedPrivilegeSupplier;
import com.vmware.jvsl.security.authorization.VcPrivilegeSupplier;
import com.vmware.jvsl.sessions.net.ConnectionContext;
import com.vmware.jvsl.sessions.net.ServerView;
import com.vmware.jvsl.sessions.net.VcServerView;
import com.vmware.jvsl.util.MoRef;
import com.vmware.vim.binding.vim.AuthorizationManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Monitor Role changes to refresh cached privileges.
 */
public class RoleMonitor extends AbstractMonitoringBean {
   private static final Logger log = LoggerFactory.getLogger("hms.security.authorization");

   private final VcPrivilegeSupplier vcPrivilegeSupplier;
   private final ServerRegistryHms serverRegistry;
   private final ExecutorService threadPool;
   /**
    * Holds the most recently submitted refresh task, or null before the first role change.
    */
   private final AtomicReference<Future<?>> refreshTaskRef = new AtomicReference<>(null);

   @Autowired
   private CachedPrivilegeSupplier cachedPrivilegeSupplier;

   public RoleMonitor(ServerRegistryHms serverRegistry, VcPrivilegeSupplier vcPrivilegeSupplier, ExecutorService threadPool) {
      super(serverRegistry);
      this.vcPrivilegeSupplier = vcPrivilegeSupplier;
      this.serverRegistry = serverRegistry;
      this.threadPool = threadPool;
   }

   @Override
   protected ServerView<? extends ConnectionContext> getServerView() throws InterruptedException, ExecutionException {
      // The admin view of the local VC server is used both for the subscription and for finding
      // the AuthorizationManager.
      return serverRegistry.getLocalVcServer().getAdminView();
   }

   @Override
   protected PropertyCollector.FilterSpec prepareFilterSpec() throws Exception {
      // The cast assumes the admin view is a VcServerView, which prepareFilterSpec relies on to
      // reach the service instance content.
      VcServerView localVcServer = (VcServerView)getServerView();

      // Prepare property collector filter.
      String[] properties = new String[]{"roleList"};

      // Only the roleList property of the AuthorizationManager type is requested; setAll(false)
      // stops other properties from being reported.
      PropertyCollector.PropertySpec propSpec = new PropertyCollector.PropertySpec();
      propSpec.setType(
            stringToType(MoRef.getVmodlTypeName(AuthorizationManager.class)));
      propSpec.setPathSet(properties);
      propSpec.setAll(false);
      PropertyCollector.ObjectSpec[] objSpec = new PropertyCollector.ObjectSpec[]{
            new PropertyCollector.ObjectSpec()};
      // The single object spec points at this VC's AuthorizationManager, and setSkip(false)
      // includes the object itself in the results.
      objSpec[0].setObj(localVcServer.getConnectionContext().getSic().getAuthorizationManager());
      objSpec[0].setSkip(false);
      PropertyCollector.FilterSpec spec = new PropertyCollector.FilterSpec();
      spec.setReportMissingObjectsInResults(true);
      spec.setPropSet(new PropertyCollector.PropertySpec[]{propSpec});
      spec.setObjectSet(objSpec);

      return spec;
   }

   @Override
   protected CompletableFuture<Void> processObjectUpdate(String subscriptionToken, PropertyCollector.ObjectUpdate objUpdate, Object filterObject) {
      ManagedObjectReference objRef = objUpdate.getObj();
      log.trace("Object update: " + objRef.getValue() + "," + objUpdate.getKind());
      PropertyCollector.Change[] changeSet = objUpdate.getChangeSet();
      // An update with no changes needs no refresh and completes at once.
      if (changeSet == null || changeSet.length == 0) {
         return CompletableFuture.completedFuture(null);
      } else {
         Object obj = changeSet[0].getVal();
         // Only the first change is examined, and only a Role array value triggers a refresh.
         if (obj instanceof AuthorizationManager.Role[]) {
             // Schedule a refresh and cancel the previously scheduled one if it has not started yet.
             Future<?> prev = this.refreshTaskRef.getAndSet(this.threadPool.submit(() -> {
                try {
                   // Refresh failures are logged and swallowed so that the pool task ends
                   // normally.
                   cachedPrivilegeSupplier.refresh();
                } catch (Exception exc) {
                   log.warn("Failed to refresh cached privilege supplier: ", exc);
                }
             }));
             if (prev != null) {
                // cancel(false) stops a task that has not started but lets a running refresh
                // finish; for example, three quick role updates leave at most one queued refresh
                // plus any refresh already running.
                prev.cancel(false);
             }
         }
         // The returned future is complete at once; the refresh itself runs separately on the
         // thread pool.
         return CompletableFuture.completedFuture(null);
      }
   }
}
