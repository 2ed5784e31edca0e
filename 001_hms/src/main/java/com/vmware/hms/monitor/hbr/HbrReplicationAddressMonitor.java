/*
 * Keeps the stored replication traffic address of one replication server in step with the value
 * that server reports. prepareFilterSpec asks the property collector for one property on the
 * server's ReplicationManager object. processObjectUpdate hands each update to a task run under a
 * lock keyed by the server UUID, on the supplied executor. In that task, onUpdateTx compares the
 * reported addresses with the stored set and writes them only when they differ. Only after a write
 * does the task load the managed object, notify source sites and, for host-based servers, add
 * broker mappings.
 */
package com.vmware.hms.monitor.hbr;

import com.vmware.hms.db.LocksManager;
import com.vmware.hms.db.entities.HbrServerEntity;
import com.vmware.hms.db.repository.HbrServerRepository;
import com.vmware.hms.monitor.impl.HbrMonitoringBean;
import com.vmware.hms.net.HbrBrokerService;
import com.vmware.hms.net.ServerRegistryHms;
import com.vmware.hms.remote.hbr.HbrServerImpl;
import com.vmware.hms.server.ManagedObjectFactory;
import com.vmware.jvsl.util.MoRef;
import com.vmware.vim.binding.hbr.replica.ReplicationManager;
import com.vmware.vim.binding.impl.vmodl.TypeNameImpl;
import com.vmware.vim.binding.vmodl.TypeName;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vim.vmomi.core.types.VmodlType;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;
import org.springframework.beans.factory.aspectj.ConfigurableObject;
import org.springframework.transaction.annotation.Transactional;

@Configurable(preConstruction = true)
public class HbrReplicationAddressMonitor extends HbrMonitoringBean
      implements ConfigurableObject {
   /**
    * The one property path the filter asks for; onUpdateTx reads only the first change of an
    * update, so the filter names just this path.
    */
   private static final String replicationTrafficAddressPropertyName = "replicationTrafficIpAddress";

   @Autowired
   private HbrServerRepository hbrServerRepository;

   @Autowired
   private ManagedObjectFactory moFactory;

   @Autowired
   private HbrBrokerService hbrBrokerService;

   /**
    * The logger name ends with the server UUID, so each monitor's messages can be told apart.
    */
   private final Logger log;

   private final LocksManager lockManager;

   /**
    * Executor that runs the locked update tasks; the starter passes the same instance to every
    * monitor.
    */
   private final Executor pcmUpdateHandlerExecutor;

   public HbrReplicationAddressMonitor(ServerRegistryHms serverRegistry, UUID hbrServerUUID,
                                       LocksManager lockManager, Executor pcmUpdateHandlerExecutor) {
      super(serverRegistry, hbrServerUUID);
      log = LoggerFactory.getLogger("hms.monitor.hbr.replicationAddress." + hbrServerUUID);

      this.lockManager = lockManager;
      this.pcmUpdateHandlerExecutor = pcmUpdateHandlerExecutor;
   }

   @Override
   protected PropertyCollector.FilterSpec prepareFilterSpec() throws Exception {
      PropertyCollector.FilterSpec result = new PropertyCollector.FilterSpec();
      // Reports in the results any watched object that cannot be found, rather than leaving it out
      // silently.
      result.setReportMissingObjectsInResults(true);

      // The ReplicationManager is addressed by the fixed id "HbrServer"; only the server view
      // built by the base class tells which server it is on.
      MoRef replMgrRef = new MoRef(ReplicationManager.class, "HbrServer");

      ReplicationManager replicationManager = getServerView().createStub(ReplicationManager.class, replMgrRef);

      PropertyCollector.ObjectSpec objSpec = new PropertyCollector.ObjectSpec(
            replicationManager._getRef(), false, null);
      result.setObjectSet(new PropertyCollector.ObjectSpec[] {objSpec});

      VmodlType rplManagerType = VmodlTypeMap.Factory.getTypeMap().getVmodlType(ReplicationManager.class);
      TypeName rplManagerTypeName = new TypeNameImpl(rplManagerType);
      PropertyCollector.PropertySpec propertySpec = new PropertyCollector.PropertySpec();
      // With setAll false, only the paths in the path set are reported, so the filter sees changes
      // to the address property and nothing else.
      propertySpec.setAll(false);
      propertySpec.setPathSet(new String[] { replicationTrafficAddressPropertyName });
      propertySpec.setType(rplManagerTypeName);
      result.setPropSet(new PropertyCollector.PropertySpec[] {propertySpec});

      return result;
   }

   @Transactional
   boolean onUpdateTx(PropertyCollector.ObjectUpdate objUpdate) {
      boolean addressUpdated = false;
      // only the first change of the update is considered
      if(objUpdate.getChangeSet().length > 0) {
         PropertyCollector.Change latestChange = objUpdate.getChangeSet()[0];

         Object latestValue = latestChange.getVal();
         // A null value passes this check and is handed on as is; any other non-string value is
         // logged and ignored.
         if (latestValue instanceof String || latestValue == null) {

            try {
               HbrServerEntity hbrServer = hbrServerRepository.findByUuid(hbrServerUuid);

               Set newIpAddresses = HbrServerEntity.splitReplicationTrafficIpAddresses((String) latestValue);

               Set currentReplicationTrafficAddresses = hbrServer.getReplicationTrafficAddresses();
               if (!newIpAddresses.equals(currentReplicationTrafficAddresses) ||
                     !currentReplicationTrafficAddresses.equals(newIpAddresses)) {
                  // Stores the raw reported string, not the split set.
                  hbrServer.setReplicationTrafficAddressesAsString((String) latestValue);
                  hbrServerRepository.update(hbrServer);
                  addressUpdated = true;
               }
            } catch (Exception e) {
               log.error("Exception while changing the replication traffic address to {} , for VR Server {}",
                     latestValue, hbrServerUuid, e);
            }
         } else {
            log.warn("Unexpected object type received for replication traffic address: {}",
                  latestValue.getClass().getCanonicalName());
         }
      }

      return addressUpdated;
   }

   @Override
   protected CompletableFuture<Void> processObjectUpdate(String subscriptionToken,
         PropertyCollector.ObjectUpdate objUpdate, Object callbackObject) {
      // With no change set, the method returns a finished future without taking the lock.
      if (objUpdate.getChangeSet() == null) {
         return CompletableFuture.completedFuture(null);
      }

      // The lock key is the server UUID, so updates for the same server are handled one at a time;
      // the first string names the holder of the lock.
      return lockManager.asyncExecuteLocked(
            "HbrReplicationAddressMonitor.processObjectUpdate(" + hbrServerUuid + ")",
            hbrServerUuid.toString(),
            () -> {
               try {
                  boolean addressUpdated = onUpdateTx(objUpdate);

                  if (addressUpdated) {
                     // Reads the entity again after the write to get the managed-object value and
                     // the host-based flag.
                     HbrServerEntity hbrServerEntity = getHbrServerEntity();
                     HbrServerImpl hbrServer =
                           (HbrServerImpl) moFactory.loadHbrServer(hbrServerEntity.getMoValue());

                     hbrServer.notifySourceSitesForReplicationAddressChange();

                     // register host mappings for Host Based Replication
                     if (hbrServerEntity.isHostBased()) {
                        hbrBrokerService.addServerMappings(hbrServerUuid);
                     }
                  }
               } catch (Exception exc) {
                  // Errors from the update, the notification or the mapping step are logged inside
                  // the task and not rethrown from it.
                  log.error("Failed to process object update {} for subscription {}",
                        objUpdate, subscriptionToken, exc);
               }
            },
            pcmUpdateHandlerExecutor);
   }

   @Transactional(readOnly = true)
   HbrServerEntity getHbrServerEntity() {
      return hbrServerRepository.findByUuid(hbrServerUuid);
   }
}
