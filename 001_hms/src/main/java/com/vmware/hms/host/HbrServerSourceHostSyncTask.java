/*
 * Turns host change events into HBR server sync requests and hands them to the inherited
 * scheduleRequest. Target ids come from two sources. The full replace reads appliances from the
 * HBR server repository, while add and remove iterate the appliances held in the server registry.
 * In both cases one request is created per appliance at scheduling time, carrying the appliance
 * UUID as a string.
 */
package com.vmware.hms.host;

import java.util.Arrays;
import java.util.Map;

import org.slf4j.LoggerFactory;
import org.springframework.transaction.annotation.Transactional;

/**
 *
 * {@link SourceHostSyncTask} sub-class to manage source hosts for HBR Server
 *
 */
class HbrServerSourceHostSyncTask extends SourceHostSyncTask {

   /**
    * Constructor.
    *
    * @param service Instance of {@link HostCertificateService}
    */
   HbrServerSourceHostSyncTask(HostCertificateService service) {
      super(LoggerFactory.getLogger(HbrServerSourceHostSyncTask.class), service);
   }

   /**
    * Sync all peer site sources to all HBR Servers
    */
   void scheduleSyncAllHbrServersHosts() {
      // Schedules one full replace per stored appliance; an empty repository list schedules
      // nothing.
      for (String hbrServerId : getAllHbrServerIds()) {
         scheduleSyncSetAllHostsInHbrServer(hbrServerId);
      }
   }

   /**
    * Remove peer site hosts for a peer site removed
    *
    * @param peerSiteId UUID of the peer site being removed
    * @param removedHosts removed host information from given peer site
    */
   void scheduleSyncPeerSiteRemoved(String peerSiteId,
                                    Map<String, HostCertificateService.HostInfoEntry> removedHosts) {
      // A null or empty map means there is nothing to remove, so no appliance gets a request.
      if ((removedHosts == null) || removedHosts.isEmpty()) {
         LOG.debug("scheduleSyncPeerSiteRemoved" + "...skip (no hosts to remove)");
         return;
      }
      // The map keys are the host ids to remove, copied into an array sized to the map.
      scheduleSyncRemoveHostsFromAllHbrServers(peerSiteId, removedHosts.keySet().toArray(new String[removedHosts.size()]));
   }

   void scheduleSyncSetAllHostsInHbrServer(String hbrServerId) {
      LOG.debug("scheduleSyncSetAllHostsInHbrServer(hbr: " + hbrServerId + ")");
      scheduleRequest(new HbrServerSourceHostSyncRequest.SetAllHostsInHbrServer(hbrServerId));
   }

   void scheduleSyncAddOrUpdateHostInAllHbrServers(String peerSiteId, String peerSiteHostId) {
      LOG.debug("scheduleSyncAddOrUpdateHostInAllHbrServers(peerSiteId: "
         + peerSiteId + "; hostId: "+ peerSiteHostId + ")");
      service.serverRegistry.getHbrAppliances().forEach(hbrServer -> {
         // Each registered appliance gets its own request with the same peer site and single host
         // id, so three appliances give three requests.
         scheduleRequest(new HbrServerSourceHostSyncRequest.AddOrUpdateHostInHbrServer(hbrServer.getUuid().toString(), peerSiteId, peerSiteHostId));
      });
   }

   void scheduleSyncRemoveHostsFromAllHbrServers(String peerSiteId, String... peerSiteHostIds) {
      LOG.debug("scheduleSyncRemoveHostsFromAllHbrServers(peerSiteId: "
         + peerSiteId + "; hostIds:" + Arrays.toString(peerSiteHostIds) + ")");
      service.serverRegistry.getHbrAppliances().forEach(hbrServer -> {
         // The same peerSiteHostIds array is passed to the request for every appliance.
         scheduleRequest(new HbrServerSourceHostSyncRequest.RemoveHostsFromHbrServer(hbrServer.getUuid().toString(), peerSiteId, peerSiteHostIds));
      });
   }

   @Transactional(readOnly = true)
   private String[] getAllHbrServerIds() {
      // Maps each stored appliance entity to its UUID string, which is the form
      // SetAllHostsInHbrServer later parses back with UUID.fromString.
      return service.hbrServerRepository.listHbrAppliances().stream()
         .map(entity -> entity.getUuid().toString())
         .toArray(String[]::new);
   }
}
