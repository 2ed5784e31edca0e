/*
 * Keeps one HbrDatastoreMonitor per HBR server UUID on top of AbstractMonitorManager, which is
 * given the executor to run its work. At startup it reads every server UUID from the repository
 * and adds a monitor for each. Afterwards, Spring application events add a monitor when a server
 * registers and remove it when it unregisters. A monitor is added only for a UUID the repository
 * can find, and database failures during that lookup are logged rather than thrown. newMonitor
 * wires each monitor with the shared server registry and datastore info map.
 */
package com.vmware.hms.monitor.hbr;

import com.vmware.hms.db.entities.HbrServerEntity;
import com.vmware.hms.db.repository.HbrServerRepository;
import com.vmware.hms.monitor.impl.AbstractMonitorManager;
import com.vmware.hms.net.HbrServerRegisteredAppEvent;
import com.vmware.hms.net.HbrServerUnregisteredAppEvent;
import com.vmware.hms.net.ServerRegistryHms;
import com.vmware.hms.replication.DatastoreInfoMap;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executor;

import javax.persistence.PersistenceException;

import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEvent;
import org.springframework.transaction.annotation.Transactional;

public class HbrDatastoreInventoryMonitor extends AbstractMonitorManager<HbrDatastoreMonitor, UUID> {

   @Autowired
   private HbrServerRepository hbrServerRepository;
   @Autowired
   private ServerRegistryHms serverRegistry;
   @Autowired
   private DatastoreInfoMap datastoreInfoMap;

   public HbrDatastoreInventoryMonitor(Executor executor) {
      super(LoggerFactory.getLogger("hms.monitor.hbr.datastore.manager"), executor);
   }

   @Override
   public void addMonitor(UUID hbrServerUuid) {
      try {
         // The database check keeps a UUID the repository cannot find from ever reaching
         // super.addMonitor; a PersistenceException from the lookup is logged and swallowed.
         if (hbrServerExistsInDb(hbrServerUuid)) {
            super.addMonitor(hbrServerUuid);
         } else {
            log.warn("Cannot start monitoring VR Server with UUID " + hbrServerUuid + ". No Such server in the database.");
         }
      } catch (PersistenceException exc) {
         log.warn("Failed to get VR Server for UUID " + hbrServerUuid, exc);
      }
   }

   @Transactional(readOnly = true)
   boolean hbrServerExistsInDb(UUID hbrServerUuid) {
      HbrServerEntity hbrServer = hbrServerRepository.findByUuid(hbrServerUuid);
      return (hbrServer != null);
   }

   @Override
   protected void startMonitoring() throws Exception {
      List<UUID> allHbrServersUuids = getHbrServersUuids();
      for (UUID hbrServerUuid : allHbrServersUuids) {
         addMonitor(hbrServerUuid);
      }
   }

   @Transactional(readOnly = true)
   protected List<UUID> getHbrServersUuids() {
      List<UUID> hbrServersUuids = new ArrayList<>();
      List<HbrServerEntity> allHbrServers = hbrServerRepository.list();
      for (HbrServerEntity hbrServerState : allHbrServers) {
         hbrServersUuids.add(hbrServerState.getUuid());
      }
      return hbrServersUuids;
   }

   @Override
   public void onApplicationEvent(ApplicationEvent event) {
      // Superclass handling runs first, then the HBR server registration events.
      super.onApplicationEvent(event);

      if (event instanceof HbrServerRegisteredAppEvent) {
         // exception is caught in addMonitor
         try {
            addMonitor(((HbrServerRegisteredAppEvent) event).getHbrServerUuid());
         } catch (Exception dropped) {
            log.warn("Failed to start monitoring VR Server with UUID "
                  + ((HbrServerRegisteredAppEvent) event).getHbrServerUuid(), dropped);
         }
      } else if (event instanceof HbrServerUnregisteredAppEvent) {
         removeMonitor(((HbrServerUnregisteredAppEvent) event).getHbrServerUuid());
      }
   }

   @Override
   protected HbrDatastoreMonitor newMonitor(UUID id) {
      return new HbrDatastoreMonitor(serverRegistry, datastoreInfoMap, id);
   }
}
