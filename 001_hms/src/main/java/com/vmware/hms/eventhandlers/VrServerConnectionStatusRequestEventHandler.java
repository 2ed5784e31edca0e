/*
 * Answers a request for a VR server's connection status by publishing one connection status event
 * to each site that replicates through that server. handleEvent parses the source id as a UUID and
 * schedules sendNotificationEventForConnectionStatus under a lock on the UUID's string form. That
 * method loads the HbrServerEntity in a transaction, lets the entity build one event per
 * replication source site, and logs each event through EventService. A request for an unknown
 * server only produces a warning.
 */
package com.vmware.hms.eventhandlers;

import com.vmware.hms.DestinationSiteAlias;
import com.vmware.hms.db.entities.HbrServerEntity;
import com.vmware.hms.db.repository.HbrServerRepository;
import com.vmware.hms.event.AsyncEventHandler;
import com.vmware.hms.event.EventService;
import com.vmware.hms.event.hbr.VrServerConnectionStatusRequestEvent;
import com.vmware.hms.eventhandlers.impl.AbstractAsyncEventHandlerMixin;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;
import org.springframework.transaction.annotation.Transactional;

/**
 * Dependency injection and transactions are woven in by AspectJ.
 */
@Configurable
public class VrServerConnectionStatusRequestEventHandler extends
     AbstractAsyncEventHandlerMixin
   implements AsyncEventHandler<VrServerConnectionStatusRequestEvent> {
   private static final Logger LOG = LoggerFactory.getLogger(
         VrServerConnectionStatusRequestEventHandler.class);

   @Autowired
   private HbrServerRepository hbrServerRepository;

   @Autowired
   private EventService eventService;

   @Override
   public CompletableFuture<Void> handleEvent(VrServerConnectionStatusRequestEvent event) {
      LOG.debug("Request for HBR server [" + event.getSourceId() +
            "] connection status notification");

      // Parsing happens before anything is scheduled, so a malformed id throws from handleEvent
      // itself. Re-rendering the UUID with toString yields lowercase hex, so ids that differ only
      // in letter case share one lock key.
      UUID hbrUuid = UUID.fromString(event.getSourceId());
      return asyncExecuteLocked(hbrUuid.toString(), () -> {
         sendNotificationEventForConnectionStatus(hbrUuid);
      });
   }

   @Transactional
   void sendNotificationEventForConnectionStatus(UUID hbrUuid) {
      HbrServerEntity hbrServerEntity = hbrServerRepository.findByUuid(hbrUuid);
      if (hbrServerEntity == null) {
         LOG.warn("Received event requesting HBR " +
                                  hbrUuid +
                                  " connection status notification, " +
                                  "but HbrServerEntity is not found.");
         return;
      }

      // If the server has no replication source sites the loop does not run and no events are
      // logged.
      for (DestinationSiteAlias eventDestination : hbrServerEntity
                                                       .getReplicationSourceSites()) {
         // The event for each site is built by the entity from that site's alias, so each
         // destination receives its own event instance.
         eventService
            .logEvent(
               hbrServerEntity.createConnectionStatusChangedEvent(eventDestination)
            );
      }
   }
}
