/*
 * Creates and removes HbrReplicationAddressMonitor instances, one per replication server, keyed by
 * server UUID. startMonitoring adds a monitor for every server in the repository. After that,
 * registration events add monitors and unregistration events remove them. Every monitor gets the
 * same server registry, lock manager and update executor, so all servers share one lock service
 * and one pool of update threads.
 */
package com.vmware.hms.monitor.hbr;

import com.vmware.hms.db.LocksManager;
import com.vmware.hms.db.entities.HbrServerEntity;
import com.vmware.hms.db.repository.HbrServerRepository;
import com.vmware.hms.monitor.impl.AbstractMonitorManager;
import com.vmware.hms.net.HbrServerRegisteredAppEvent;
import com.vmware.hms.net.HbrServerUnregisteredAppEvent;
import com.vmware.hms.net.ServerRegistryHms;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEvent;
import org.springframework.transaction.annotation.Transactional;

public class HbrReplicationAddressMonitorStarter
      extends AbstractMonitorManager<HbrReplicationAddressMonitor, UUID> {

   @Autowired
   private HbrServerRepository hbrServerRepository;

   private final ServerRegistryHms serverRegistry;

   private final LocksManager lockManager;

   private final Executor pcmUpdateHandlerExecutor;

   public HbrReplicationAddressMonitorStarter(
         ExecutorService executor, ServerRegistryHms serverRegistry,
         LocksManager lockManager, Executor pcmUpdateHandlerExecutor) {
      super(LoggerFactory.getLogger("hms.monitor.hbr.replicationAddress.manager"), executor);

      this.serverRegistry = serverRegistry;
      this.lockManager = lockManager;
      this.pcmUpdateHandlerExecutor = pcmUpdateHandlerExecutor;
   }

   @Transactional(readOnly = true)
   List<HbrServerEntity> listHbrServersTx() {
      // Returns every stored server in a read-only transaction; startMonitoring uses this list to
      // seed the monitors.
      return hbrServerRepository.list();
   }

   @Override
   public void onApplicationEvent(ApplicationEvent event) {
      // The base class gets the event first, and the registration checks below run after it.
      super.onApplicationEvent(event);

      if (event instanceof HbrServerRegisteredAppEvent) {
         try {
            // An exception from adding a monitor is ignored here, so it does not escape the event
            // handler.
            addMonitor(((HbrServerRegisteredAppEvent) event).getHbrServerUuid());
         } catch (Exception ignored) {
         }
      } else if (event instanceof HbrServerUnregisteredAppEvent) {
         removeMonitor(((HbrServerUnregisteredAppEvent) event).getHbrServerUuid());
      }
   }

   @Override
   public void startMonitoring() {
      List<HbrServerEntity> allHbrServers = listHbrServersTx();
      for (HbrServerEntity hbrServer : allHbrServers) {
         addMonitor(hbrServer.getUuid());
      }
   }

   @Override
   protected HbrReplicationAddressMonitor newMonitor(UUID key) {
      // The key is the server UUID, which the monitor uses for its logger, its lock key and its
      // repository lookups.
      return new HbrReplicationAddressMonitor(
            serverRegistry, key, lockManager, pcmUpdateHandlerExecutor);
   }
}
