/*
 * Watches the datastores used by one HBR server through a property collector subscription and
 * posts a datastore-inaccessible event to the local VC server when one stops being accessible. The
 * filter starts at the server's ReplicationManager, follows storageManager and then
 * expectedDatastoresList, and reports only each datastore's accessible and uuid properties. Each
 * update is folded into a per-datastore DatastoreHelper held in a concurrent map keyed by the
 * datastore reference. The map is cleared on every subscribe, and an entry is dropped when its
 * datastore leaves. Once a helper knows both values and accessible is false, the monitor
 * asynchronously reads the datastore's lastError, maps its uuid to matching VC datastores, and
 * posts one event per match.
 */
package com.vmware.hms.monitor.hbr;

import com.vmware.hms.HmsEvent;
import com.vmware.hms.monitor.impl.HbrMonitoringBean;
import com.vmware.hms.net.HbrServer;
import com.vmware.hms.net.HbrServerView;
import com.vmware.hms.net.ServerRegistryHms;
import com.vmware.hms.replication.DatastoreInfoMap;
import com.vmware.hms.util.EventPoster;
import com.vmware.hms.util.ManagedObjectNameAndReference;
import com.vmware.jvsl.sessions.net.VcServer;
import com.vmware.jvsl.sessions.net.VcServerView;
import com.vmware.jvsl.util.MoRef;
import com.vmware.vim.binding.hbr.replica.Datastore;
import com.vmware.vim.binding.hbr.replica.ReplicationManager;
import com.vmware.vim.binding.hbr.replica.StorageManager;
import com.vmware.vim.binding.impl.vmodl.TypeNameImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.TypeName;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.Change;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.FilterSpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.ObjectSpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.ObjectUpdate;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.PropertySpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.SelectionSpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.TraversalSpec;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vim.vmomi.core.types.VmodlType;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;

import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HbrDatastoreMonitor extends HbrMonitoringBean {

   private static final String hbrDatastoreAccessiblePropertyName = "accessible";
   private static final String hbrDatastoreUuid = "uuid";
   private final Logger log;
   private final DatastoreInfoMap datastoreInfoMap;
   /**
    * Accumulates each datastore's two properties across updates, so an update carrying only one of
    * them can still be checked against both.
    */
   private final ConcurrentMap<ManagedObjectReference, DatastoreHelper> datastoreHelpersMap = new ConcurrentHashMap<>();

   public HbrDatastoreMonitor(ServerRegistryHms serverRegistry, DatastoreInfoMap datastoreInfoMap, UUID hbrServerUuid) {
      super(serverRegistry, hbrServerUuid);
      this.log = LoggerFactory.getLogger("hms.monitor.hbr.datastore[" + hbrServerUuid + "]");
      this.datastoreInfoMap = datastoreInfoMap;
   }

   @Override
   protected void subscribe() {
      // Clearing before subscribing drops state left over from any previous subscription, so no
      // stale accessible or uuid value survives into the new one.
      datastoreHelpersMap.clear();
      super.subscribe();
   }

   @Override
   protected FilterSpec prepareFilterSpec() {
      // Prepare property spec for Datastore
      PropertySpec propSpec = new PropertySpec();
      // Only these two properties are collected; any other name reaching applyPropertyChange is
      // logged and ignored.
      propSpec.setPathSet(new String[] { hbrDatastoreAccessiblePropertyName, hbrDatastoreUuid });
      VmodlType datastoreType = VmodlTypeMap.Factory.getTypeMap().getVmodlType(Datastore.class);
      TypeName datastoreTypeName = new TypeNameImpl(datastoreType);
      propSpec.setType(datastoreTypeName);
      propSpec.setAll(false);

      // Prepare traversal spec to follow "expectedDatastoresList" property on StorageManager
      TraversalSpec hbrDatastoreSpec = new TraversalSpec();
      hbrDatastoreSpec.setPath("expectedDatastoresList");
      VmodlType storageManagerType = VmodlTypeMap.Factory.getTypeMap().getVmodlType(StorageManager.class);
      TypeName storageManagerTypeName = new TypeNameImpl(storageManagerType);
      hbrDatastoreSpec.setType(storageManagerTypeName);
      hbrDatastoreSpec.setSkip(false);

      // Prepare traversal spec to follow "storageManager" property on ReplicationManager.
      // Reference selection spec for Datastore traversal.
      TraversalSpec replicationManagerSpec = new TraversalSpec();
      replicationManagerSpec.setName("ReplicationManager");
      replicationManagerSpec.setPath("storageManager");
      replicationManagerSpec.setType(stringToType(MoRef.getVmodlTypeName(ReplicationManager.class)));
      replicationManagerSpec.setSkip(false);
      replicationManagerSpec.setSelectSet(new SelectionSpec[] { hbrDatastoreSpec });

      // Prepare object spec for ReplicationManager
      MoRef replMgrRef = new MoRef(ReplicationManager.class, "HbrServer");
      ObjectSpec objSpec = new ObjectSpec();
      objSpec.setObj(replMgrRef);
      // With skip set, the ReplicationManager's own properties are not reported; only the
      // datastores reached through the traversal chain are.
      objSpec.setSkip(true);
      objSpec.setSelectSet(new SelectionSpec[] { replicationManagerSpec });

      FilterSpec result = new FilterSpec();
      // Report objects that were destroyed or became invisible as well.
      result.setReportMissingObjectsInResults(true);
      result.setPropSet(new PropertySpec[] { propSpec });
      result.setObjectSet(new ObjectSpec[] { objSpec });

      return result;
   }

   @Override
   protected boolean partialUpdatesRequired() {
      return true;
   }

   @Override
   protected CompletableFuture<Void> processObjectUpdate(
      String subscriptionToken, ObjectUpdate objUpdate, Object callbackObject) {

      // Read before the try so the leave branch and the error log can both use it.
      ManagedObjectReference dsRef = objUpdate.getObj();
      try {
         // Failures in any branch are logged and never propagated, and the returned future is
         // always already complete, so callers never wait on this processing.
         switch (objUpdate.getKind()) {
            case modify:
               handleUpdate(objUpdate);
               break;

            case enter:
               log.info("Datastore '{}' is used by HbrServer '{}'", dsRef, hbrServerUuid);
               handleUpdate(objUpdate);
               break;

            case leave:
               log.info("HbrServer '{}' stopped using datastore '{}'", hbrServerUuid, dsRef);
               // Forgetting the helper means a datastore that enters again starts with both values
               // unknown and must report them again before check can post anything.
               datastoreHelpersMap.remove(dsRef);
               break;
         }
      } catch (Exception exc) {
         log.error(
            "Failed to process object update {} for subscription {}",
            objUpdate, subscriptionToken, exc);
      }

      return CompletableFuture.completedFuture(null);
   }

   private void handleUpdate(ObjectUpdate update) {
      // A null change set leaves the existing state untouched and skips check.
      if (update.getChangeSet() == null) {
         return;
      }

      // The helper is created on the first update for a datastore and reused for every later one
      // until a leave removes it.
      DatastoreHelper dh = datastoreHelpersMap.computeIfAbsent(update.getObj(), key -> new DatastoreHelper());
      for (Change change : update.getChangeSet()) {
         dh.applyPropertyChange(change, update.getObj());
      }

      // Current implementation require all datastore properties
      // to be known before we can process them.
      dh.check(update.getObj());
   }

   private void postEvent(ManagedObjectReference dsMoRef) {
      try {
         HbrServer hbrSrv = getServer();
         // The event names the HBR server, and the affected VC datastore is attached as its
         // managed object.
         HmsEvent event = new DatastoreInaccessibleEvent(hbrSrv.getName(), hbrSrv.getUUID().toString());
         event.setManagedObject(dsMoRef);

         VcServer vcServer = getServerRegistry().getLocalVcServer();
         VcServerView vcView = (VcServerView) vcServer.getAdminView();
         EventPoster.getInstance().postEvent(vcView, event);
      } catch (Exception ex) {
         log.error("Posting datastore inaccessible event for Datastore " + dsMoRef.getValue() + " failed.", ex);
      }
   }

   private void postEvent(ManagedObjectReference dsRef, String dsUuid) {
      // A single HBR datastore UUID may map to several VC datastore entries; each one gets its own
      // event in the callback below.
      ManagedObjectNameAndReference[] dsMoNameAndRefsInVC = datastoreInfoMap.getDatastoresByUuid(dsUuid);
      // With no VC match there is nothing to attach an event to, so nothing is posted.
      if (dsMoNameAndRefsInVC == null || dsMoNameAndRefsInVC.length == 0) {
         log.warn("Unable to find matching a datastore for datastore UUID \'" + dsUuid);
         return;
      }

      HbrServerView hbrSrvView;
      try {
         hbrSrvView = getServerView();
      } catch (InterruptedException e) {
         log.warn("Unable to get view for HBR with UUID: " + hbrServerUuid + ". Datastore UUID: " + dsUuid, e);
         return;
      } catch (ExecutionException e) {
         log.warn("Unable to get view for HBR with UUID: " + hbrServerUuid + ". Datastore UUID: " + dsUuid, e.getCause());
         return;
      }

      // The stub addresses the datastore on the HBR server, not in VC, because dsRef is the
      // HBR-side reference.
      Datastore currentDatastore = hbrSrvView.createStub(Datastore.class, dsRef);

      // Events are posted only from set, once the lastError value arrives, and that error is
      // attached to each warning log; if reading lastError fails, setException only logs and no
      // event is posted.
      Future<Exception> lastErrFuture = new BlockingFuture<Exception>() {
         @Override
         public void set(Exception lastErr) {
            super.set(lastErr);
            // Post an event for every VC datastore that matches the UUID
            Arrays.stream(dsMoNameAndRefsInVC).forEach(vcRefAndName -> {
               log.warn("Datastore " + vcRefAndName.getName() + "(" + vcRefAndName.getRef() + ")" +
                  " become inaccessible.", lastErr);
               postEvent(vcRefAndName.getRef());
            });
         }

         @Override
         public void setException(Exception fault) {
            super.setException(fault);
            log.warn("Unable to get 'lastError' property of datastore with UUID: " + dsUuid, fault);
         }
      };
      // This only starts the request; whether events are posted depends on which future callback
      // runs, not on this method returning.
      currentDatastore.getLastError(lastErrFuture);
   }

   /**
    * Per-datastore state in which null means not reported yet. The fields are volatile so a value
    * written while handling one update is visible to the thread handling a later one.
    */
   private class DatastoreHelper {
      volatile Boolean isAccessible;
      volatile String uuid;

      void applyPropertyChange(Change change, ManagedObjectReference hbrDsMoref) {
         switch (change.getName()) {
            case hbrDatastoreAccessiblePropertyName:
               // The casts expect a Boolean for accessible and a String for uuid. Any other type
               // throws ClassCastException, which processObjectUpdate catches and logs.
               this.isAccessible = (Boolean) change.getVal();
               break;

            case hbrDatastoreUuid:
               this.uuid = (String) change.getVal();
               break;

            default:
               log.warn("Unexpected property '" + change.getName() + "' change for datastore '" + hbrDsMoref + "'.");
               break;
         }
      }

      void check(ManagedObjectReference hbrDsMoref) {
         // Decision order: if accessible is unknown, wait; if it is true, log only; if it is false
         // and uuid is unknown, wait; if it is false and uuid is known, post. For example, an
         // update with accessible false arriving before uuid posts nothing until a later update
         // supplies uuid.
         if (this.isAccessible == null) {
            return;
         }

         if (this.isAccessible) {
            log.info("Datastore '" + hbrDsMoref + "' is accessible.");
            return;
         }

         if (this.uuid == null) {
            // UUID not reported yet, so we do not know what datastore has become inaccessible.
            // Skip this update.
            return;
         }

         postEvent(hbrDsMoref, this.uuid);
      }
   }
}
