/*
 * Follows the connection state of one replication (HBR) server. On every connect and disconnect it
 * stores the new state in the server's entity, reports an update of the server's managed object to
 * the change monitor, and publishes an HbrServerConnectionStatusAppEvent carrying the server uuid,
 * the state and the host id (null for servers that are not host based). Certificate changes are
 * only logged.
 */
package com.vmware.hms.net.impl.hbr;

import com.vmware.hms.db.entities.HbrServerEntity;
import com.vmware.hms.db.repository.HbrServerRepository;
import com.vmware.hms.net.HbrServer;
import com.vmware.hms.net.ServerRegistryHms;
import com.vmware.hms.replication.events.HbrServerConnectionStatusAppEvent;
import com.vmware.hms.updates.ChangeMonitor;
import com.vmware.hms.updates.ChangeRecord;
import com.vmware.jvsl.sessions.net.ConnectionMonitor;
import com.vmware.jvsl.util.MoRef;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.transaction.annotation.Transactional;

@Configurable
public class HbrConnectionMonitor implements ConnectionMonitor {
   /**
    * The logger is named by category rather than by class, so the connection state lines of every
    * replication server share one logger.
    */
   private static final Logger log = LoggerFactory.getLogger("hms.remote.hbr.connectionMonitor");

   @Autowired
   private HbrServerRepository hbrServerRepository;

   private final HbrServer hbrServer;
   private final ServerRegistryHms serverRegistry;
   private final ChangeMonitor changeMonitor;
   /**
    * The managed object value the change monitor is told about, as the server's HbrServer
    * reference.
    */
   private final String hbrServerMoValue;
   private final boolean isHostBased;
   private final ApplicationEventPublisher applicationEventPublisher;
   /**
    * Published only when isHostBased is true; otherwise the event carries null whatever this
    * holds.
    */
   private final String hostId;

   public HbrConnectionMonitor(HbrServer hbrServer, ServerRegistryHms serverRegistry,
         ChangeMonitor changeMonitor, String hbrServerMoValue, boolean isHostBased,
         ApplicationEventPublisher applicationEventPublisher, String hostId) {
      this.hbrServer = hbrServer;
      this.serverRegistry = serverRegistry;
      this.changeMonitor = changeMonitor;
      this.hbrServerMoValue = hbrServerMoValue;
      this.isHostBased = isHostBased;
      this.applicationEventPublisher = applicationEventPublisher;
      this.hostId = hostId;
   }

   @Override
   public void onConnect(String registrationID) {
      onStateChange(true);
   }

   @Override
   public void onDisconnect(String registrationID) {
      onStateChange(false);
   }

   @Override
   public void onCertificateChange(String registrationID) {
      log.info("Certificate of VR Server {} ({}:{}) changed.", hbrServer.getName(), hbrServer.getAddress(),
            hbrServer.getPort());
   }

   /**
    * Connect and disconnect take the same path: the stored state is written first, then the change
    * monitor and then listeners of the application event hear of it.
    */
   private void onStateChange(boolean connected) {
      log.info("VR Server {} ({}:{}) is {}.", hbrServer.getName(), hbrServer.getAddress(), hbrServer.getPort(),
            connected ? "connected" : "disconnected");
      // A failure to store the state is only logged, so the change record and the event still go
      // out for every state change.
      try {
         updateConnectedStatus(connected);
      } catch (RuntimeException e) {
         log.warn("Cannot store the connection state of VR Server {}", hbrServer.getUUID(), e);
      }
      // A null change monitor or event publisher skips that notification without failing.
      if (changeMonitor != null) {
         changeMonitor.onObjectChange(
               new MoRef(com.vmware.vim.binding.hms.remote.HbrServer.class, hbrServerMoValue),
               ChangeRecord.ChangeType.update);
      }
      if (applicationEventPublisher != null) {
         applicationEventPublisher.publishEvent(new HbrServerConnectionStatusAppEvent(
               hbrServer.getUUID().toString(), connected, isHostBased ? hostId : null));
      }
   }

   @Transactional
   private void updateConnectedStatus(boolean connected) {
      HbrServerEntity entity = hbrServerRepository.findByUuid(hbrServer.getUUID());
      // The server may have been unregistered since this monitor was built; nothing is stored
      // then.
      if (entity == null) {
         // unregistered meanwhile
         return;
      }
      // Writing only on a real change keeps a repeated connect, e.g. true after true, from
      // updating the row again.
      if (entity.isConnected() != connected) {
         entity.setConnected(connected);
         hbrServerRepository.update(entity);
      }
   }
}
