/*
 * Runs a background loop that, at a fixed interval, finds VR servers marked disconnected in the
 * database. For each one, it asks every secondary group using that server to check for an RPO
 * violation. start launches the loop on a daemon thread; stop sets a flag and wakes the waiting
 * thread through syncObject, so the loop ends after its current pass. Errors are logged per server
 * and per group, so one failure does not stop the rest.
 */
package com.vmware.hms.replication;

import com.vmware.hms.db.repository.HbrServerRepository;
import com.vmware.hms.db.repository.SecondaryGroupRepository;
import com.vmware.hms.server.GroupFactory;

import java.util.ArrayList;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

public class HbrServerMonitor {
   private static final Logger logger = LoggerFactory.getLogger("hms.replication.hbrsrvmonitor");
   private final GroupFactory groupFactory;
   /**
    * This value is passed to Object.wait, so it is in milliseconds. Zero makes each wait last
    * until stop notifies.
    */
   private final long disconnectionCheckInterval;

   @Autowired
   private HbrServerRepository hbrServerRepository;

   @Autowired
   private SecondaryGroupRepository secondaryGroupRepository;



   // These fields support start/stop functionality
   private final Object syncObject = new Object();
   private boolean stopMonitoring = false;

   public HbrServerMonitor(GroupFactory groupFactory, long disconnectionCheckInterval) {
      this.groupFactory = groupFactory;
      this.disconnectionCheckInterval = disconnectionCheckInterval;
   }

   @Transactional(readOnly = true)
   private Collection<String> readGroupMoIdsForHbr(String hbrServerUuid) {
      return secondaryGroupRepository.readAllGroupMoIdsForHbr(hbrServerUuid);
   }

   @Transactional(readOnly = true)
   private Collection<String> listDisconnectedHbrServerUuids() {
      return hbrServerRepository.listUuidsByConnectionStatus(false);
   }

   private void checkConnectivityLoop() throws InterruptedException {
      logger.info("VR Server monitor is started");

      while (!stopMonitoring) {
         logger.trace("Checking for disconnected VR Servers...");
         // Starts empty so that a database failure below leaves nothing to process this pass,
         // instead of aborting the loop.
         Collection<String> disconnectedHbrServerUuids = new ArrayList<>();

         try {
            disconnectedHbrServerUuids = listDisconnectedHbrServerUuids();
            logger.trace("The number of disconnected VR Servers is " + disconnectedHbrServerUuids.size());
         } catch (Exception e) {
            String msg = "Failed to get disconnected VR Servers from the database";
            logger.error(msg, e);
         }

         for (String disconnectedHbrServerUuid : disconnectedHbrServerUuids) {
            try {
               Collection<String> groupIds = readGroupMoIdsForHbr(disconnectedHbrServerUuid);
               int size = groupIds.size();
               logger.trace("The number of affected replication groups for a disconnected VR Server '" +
                     disconnectedHbrServerUuid + "' is " + size);

               for (String groupId : groupIds) {
                  // A failure while loading a group falls to the outer catch and skips the
                  // remaining groups of this server.
                  SecondaryGroupImpl<?, ?> secondaryGroup =
                     (SecondaryGroupImpl<?, ?>) groupFactory.loadSecondaryGroup(groupId);
                  try {
                     secondaryGroup.checkForRpoViolation();
                  } catch (Exception e) {
                     String msg = "Failed to check whether RPO is violated for group: " + groupId;
                     logger.error(msg, e);
                  }

               }
            } catch (Exception e) {
               String msg = "Error while handling groups for disconnected VR Server: " + disconnectedHbrServerUuid;
               logger.error(msg, e);
            }
         }

         // Wait for a predefined amount of time before the next check, unless notified.
         synchronized (syncObject) {
            // The flag is rechecked under the same lock that stop uses, so a stop issued during
            // the pass is not lost in an unbounded wait.
            if (!stopMonitoring) {
               syncObject.wait(disconnectionCheckInterval);
            }
         }
      }

      logger.info("VR Server monitor was stopped gracefully");
   }

   /**
    * Notifying while holding syncObject wakes the loop from its wait, and the loop then exits
    * after seeing the flag.
    */
   public void stop() throws Exception {
      synchronized (syncObject) {
         stopMonitoring = true;
         syncObject.notify();
         logger.info("Request to stop VR Server monitor...");
      }
   }

   public void start() throws Exception {
      Thread thr = new Thread(new Runnable() {
         @Override
         public void run() {
            try {
               // Interrupting the thread makes wait throw InterruptedException, which ends the
               // loop and is logged here.
               checkConnectivityLoop();
            } catch (Exception e) {
               logger.warn("Error while starting VR Server Monitor", e);
            }
         }
      });
      // Marked as a daemon so the monitor thread never keeps the JVM alive on its own.
      thr.setDaemon(true);
      thr.start();
   }

}
