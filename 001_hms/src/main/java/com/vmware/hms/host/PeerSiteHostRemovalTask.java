/*
 * Periodically deletes peer-site host records that are marked as removed and are older than one
 * day. The constructor schedules doWork, first after 30 seconds and then 30 minutes after each run
 * ends; doWork deletes records in batches of up to 500 until a batch finds nothing.
 */
package com.vmware.hms.host;

import com.vmware.hms.db.entities.PeerSiteHostEntity;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.annotation.Transactional;

class PeerSiteHostRemovalTask {

   private static final Logger LOG = LoggerFactory.getLogger(PeerSiteHostRemovalTask.class);

   /** timer period seconds to run cleanup task */
   private static long PERIOD_SEC = TimeUnit.MINUTES.toSeconds(30);

   /** PeerSiteHost Entities older than this are eligible for cleanup */
   private static long MIN_AGE_MILLIS = TimeUnit.DAYS.toMillis(1);

   private final HostCertificateService service;

   PeerSiteHostRemovalTask(HostCertificateService service) {
      this.service = service;
      // Scheduling happens in the constructor, so creating the object is enough to start the
      // cleanup.
      service.scheduler.scheduleWithFixedDelay(this::doWork, HostCertificateSyncTask.LONG_DELAY_SEC, PERIOD_SEC , TimeUnit.SECONDS);
   }

   private void doWork() {
      final int maxSize = 500;
      try {
         // Run it in a loop till an iteration does not delete anything
         while (true) {
            int count = removeMarkedForRemovalPeerSiteHostEntities(maxSize);
            LOG.debug("removed " + count + " PeerSiteHostEntity(s)");
            // Stops at the first empty batch; e.g. 1,200 eligible records are deleted as 500, 500
            // and 200, and a fourth query returning 0 ends the loop.
            if (count <= 0) {
               break;
            }
         }
      } catch(Throwable t) {
         // The failure is only logged; the next run comes at the regular period.
         LOG.error("FAILED", t);
      }
   }

   /**
    * Delete all {@link PeerSiteHostEntity}'s marked as removed and older than a day in batch of a given
    * size to prevent a heavy DB operation
    *
    * @param maxSize - The maximum size of the batch.
    * @return the number of removed entities
    */
   @Transactional
   private int removeMarkedForRemovalPeerSiteHostEntities(int maxSize) {
      // Cutoff timestamp: only records older than now minus 86,400,000 ms qualify.
      long maxTimestamp = System.currentTimeMillis() - MIN_AGE_MILLIS;
      List<PeerSiteHostEntity> list = service.peerSiteHostRepository
            .findMarkedAsRemoved(maxTimestamp, maxSize);
      list.forEach(service.peerSiteHostRepository::remove);
      return list.size();
   }

}
