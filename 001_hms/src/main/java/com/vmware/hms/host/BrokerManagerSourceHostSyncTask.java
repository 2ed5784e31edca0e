/*
 * Turns host change events into BrokerManager sync requests and hands them to the inherited
 * scheduleRequest. The fan-out methods read the current broker manager ids from the service's
 * server registry at scheduling time and create one request per id. A manager registered later is
 * therefore not covered by requests that were already scheduled.
 */
package com.vmware.hms.host;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.LoggerFactory;

/**
 *
 * {@link SourceHostSyncTask} sub-class to manage source hosts for BrokerManager
 *
 */
class BrokerManagerSourceHostSyncTask extends SourceHostSyncTask {

   /**
    * Constructor.
    *
    * @param service Instance of {@link HostCertificateService}
    */
   BrokerManagerSourceHostSyncTask(HostCertificateService service) {
      super(LoggerFactory.getLogger(BrokerManagerSourceHostSyncTask.class), service);
   }

   void scheduleSyncAllBrokerManagersHosts() {
      // Schedules one full replace per broker manager; when no managers are registered, nothing is
      // scheduled.
      getAllBrokerManagersIds().forEach(this::scheduleSyncSetAllHostsInBrokerManager);
   }

   void scheduleSyncSetAllHostsInBrokerManager(String brokerManagerId) {
      LOG.debug("scheduleSyncSetAllHostsInBrokerManager(BrokerManager: "
         + brokerManagerId + ")");
      scheduleRequest(new BrokerManagerSourceHostSyncRequest.SetAllHostsToBrokerManager(brokerManagerId));
   }

   void scheduleSyncAddOrUpdateHostInAllBrokerManagers(String peerSiteId, String peerSiteHostId) {
      LOG.debug("scheduleSyncAddOrUpdateHostInAllBrokerManagers(peerSiteId: "
         + peerSiteId + "; hostId: "+ peerSiteHostId + ")");
      // A single host id becomes one AddOrUpdate request per broker manager. With three managers
      // that is three requests, each carrying the same peer site and host id.
      getAllBrokerManagersIds().forEach(brokerManagerId ->
         scheduleRequest(new BrokerManagerSourceHostSyncRequest.AddOrUpdateHostInBrokerManager(brokerManagerId, peerSiteId, peerSiteHostId)));
   }

   void scheduleSyncRemoveHostsFromAllBrokerManagers(String peerSiteId, String... peerSiteHostIds) {
      LOG.debug("scheduleSyncRemoveHostsFromAllBrokerManagers(peerSiteId: "
         + peerSiteId + "; hostIds:" + Arrays.toString(peerSiteHostIds) + ")");
      // The same peerSiteHostIds are passed to every request. Removing h1 and h2 across two
      // managers makes two requests, each naming both ids.
      getAllBrokerManagersIds().forEach(brokerManagerId ->
         scheduleRequest(new BrokerManagerSourceHostSyncRequest.RemoveHostsFromBrokerManager(brokerManagerId, peerSiteId, peerSiteHostIds)));
   }

   void scheduleSyncPeerSiteRemoved(String peerSiteId, Map<String, HostCertificateService.HostInfoEntry> removedHosts) {
      // A null or empty map means there are no hosts to drop, so no request is scheduled for any
      // manager.
      if ((removedHosts == null) || removedHosts.isEmpty()) {
         LOG.debug("scheduleSyncPeerSiteRemoved" + "...skip (no hosts to remove)");
         return;
      }
      // The map keys are used as the host ids to remove, and the HostInfoEntry values are ignored.
      scheduleSyncRemoveHostsFromAllBrokerManagers(peerSiteId, removedHosts.keySet().toArray(new String[0]));
   }

   private Collection<String> getAllBrokerManagersIds() {
      // Collecting into a set drops duplicate UUIDs, and the resulting iteration order is not
      // defined.
      return service.serverRegistry.getHbrBrokerServersIds().stream()
         .map(UUID::toString)
         .collect(Collectors.toSet());
   }

}
