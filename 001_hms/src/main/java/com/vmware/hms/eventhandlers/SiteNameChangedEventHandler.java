/*
 * Records a name change reported by a paired site. The event names the site by its server uuid and
 * carries the new site name and, when the change came from the site's virtualization manager (VC),
 * the new VC site name. The stored peer entity takes whichever of the two the event carries; an
 * event from a site this server does not know is only logged.
 */
package com.vmware.hms.eventhandlers;

import com.vmware.hms.db.entities.HmsServerEntity;
import com.vmware.hms.db.repository.HmsServerRepository;
import com.vmware.hms.event.AsyncEventHandler;
import com.vmware.hms.event.site.SiteNameChangedEvent;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

public class SiteNameChangedEventHandler implements AsyncEventHandler<SiteNameChangedEvent> {

   private static final Logger log = LoggerFactory.getLogger(SiteNameChangedEventHandler.class);

   @Autowired
   private HmsServerRepository hmsServerRepository;

   @Override
   public CompletableFuture<Void> handleEvent(SiteNameChangedEvent event) {
      log.info("Handling event: " + event);
      updatePeerSite(event);
      return CompletableFuture.completedFuture(null);
   }

   /**
    * @return true when a stored peer site was found and updated
    */
   @Transactional
   boolean updatePeerSite(SiteNameChangedEvent event) {
      HmsServerEntity peer = hmsServerRepository.findByUUID(UUID.fromString(event.getSourceId()));
      if (peer == null) {
         log.warn("Site '" + event.getSourceId() + "' is not paired - name change to '"
               + event.getName() + "' ignored.");
         return false;
      }
      if (event.getName() != null) {
         peer.setServerName(event.getName());
      }
      if (event.getVcSiteName() != null) {
         peer.setPairedVcSiteName(event.getVcSiteName());
      }
      hmsServerRepository.update(peer);
      return true;
   }
}
