/*
 * Defines the sync requests that push peer site source hosts, as host id and thumbprint pairs,
 * into a BrokerManager. Each concrete request fixes a target id when it is built. The shared
 * getTarget looks the BrokerManager up by that id through the service's hbr broker service, and
 * doSync takes a BrokerManager to act on. Each subclass applies one operation: replace all hosts
 * per peer site, remove given hosts, or add given hosts. A request holds only ids, and host data
 * is read from the HostCertificateService when doSync runs, not when the request is created.
 */
package com.vmware.hms.host;

import com.vmware.vim.binding.hbr.replica.BrokerManager;
import com.vmware.vim.binding.hbr.replica.PrimaryHostSpec;

import java.util.Arrays;
import java.util.Objects;

import org.slf4j.LoggerFactory;

/**
 * {@link SourceHostSyncRequest} sub-class for BrokerManager
 */
abstract class BrokerManagerSourceHostSyncRequest
   extends SourceHostSyncRequest<BrokerManager> {

   /**
    * Set all peer site hosts to BrokerManager
    */
   static class SetAllHostsToBrokerManager extends BrokerManagerSourceHostSyncRequest {
      SetAllHostsToBrokerManager(String brokerManagerId) {
         // Passing a single null leaves peerSiteId null and peerSiteHostIds an empty varargs
         // array. This request reads neither, because it takes every peer site from the service
         // instead.
         super(brokerManagerId, null);
      }

      @Override
      void doSync(HostCertificateService service, BrokerManager brokerManager) {
         // Each entry maps a peer site id to that site's hosts, and the hosts are sent as one
         // batch per site. A site with hosts h1 and h2 produces a single setPrimaryHosts call
         // carrying two specs. Only peer site hosts are sent here, never this site's own hosts.
         service.getPeerSiteHosts().forEach((peerSiteId, hostsByPeerSite) -> {
            PrimaryHostSpec[] hostSpecs = hostsByPeerSite.values().stream()
               .map(hostInfo -> new PrimaryHostSpec(hostInfo.hostId, hostInfo.thumbprint))
               .toArray(PrimaryHostSpec[]::new);
            LOG.debug(this + " process ..." +
               "setPrimaryHosts from peer HMS[" + peerSiteId + "] : " + Arrays.toString(hostSpecs));
            // setPrimaryHosts is called once for every peer site. A site whose host map is empty
            // is still sent, with an empty array.
            brokerManager.setPrimaryHosts(peerSiteId, hostSpecs);
         });
      }

      @Override
      public String toString() {
         return new StringBuilder()
            .append(SetAllHostsToBrokerManager.class.getSimpleName())
            .append("[")
            .append("brokerManagerId: ").append(this.targetId)
            .append("]")
            .toString();
      }
   }

   /**
    * Remove host(s) from BrokerManager
    */
   static class RemoveHostsFromBrokerManager extends BrokerManagerSourceHostSyncRequest {
      RemoveHostsFromBrokerManager(String brokerManagerId,
                                   String peerSiteId,
                                   String... peerSiteHostIds) {
         super(brokerManagerId, peerSiteId, peerSiteHostIds);
      }

      @Override
      void doSync(HostCertificateService service, BrokerManager brokerManager) {
         LOG.debug(this + " process ..." +
            "removePrimaryHosts");
         // The stored ids are passed through unchanged, with no lookup in the service, so a
         // removal does not depend on the hosts still being known to the service.
         brokerManager.removePrimaryHosts(this.peerSiteId, this.peerSiteHostIds);
      }

      @Override
      public String toString() {
         return new StringBuilder()
            .append(RemoveHostsFromBrokerManager.class.getSimpleName())
            .append("[")
            .append("brokerManagerId: ").append(this.targetId)
            .append("; peerSiteId: ").append(this.peerSiteId)
            .append("; peerSiteHostIds: ").append(Arrays.toString(this.peerSiteHostIds))
            .append("]")
            .toString();
      }
   }

   /**
    * Add or update host in BrokerManager
    */
   static class AddOrUpdateHostInBrokerManager extends BrokerManagerSourceHostSyncRequest {
      AddOrUpdateHostInBrokerManager(String brokerManagerId,
                                     String peerSiteId,
                                     String... peerSiteHostIds) {
         super(brokerManagerId, peerSiteId, peerSiteHostIds);
      }

      @Override
      void doSync(HostCertificateService service,
                  BrokerManager brokerManager) {
         // Any null the service returns for an id is dropped, so addPrimaryHosts may get fewer
         // specs than ids, or an empty array. For example, ids h1 and h2 with only h1 known yield
         // one spec.
         PrimaryHostSpec[] hostSpecs = service
            .getHosts(this.peerSiteId, this.peerSiteHostIds)
            .stream()
            .filter(Objects::nonNull)
            .map(hostInfo -> new PrimaryHostSpec(hostInfo.hostId, hostInfo.thumbprint))
            .toArray(PrimaryHostSpec[]::new);
         LOG.debug(this + " process ..." +
            "addPrimaryHosts: " + Arrays.toString(hostSpecs));
         brokerManager.addPrimaryHosts(this.peerSiteId, hostSpecs);
      }

      @Override
      public String toString() {
         return new StringBuilder()
            .append(AddOrUpdateHostInBrokerManager.class.getSimpleName())
            .append("[")
            .append("brokerManagerId: ").append(this.targetId)
            .append("; peerSiteId: ").append(this.peerSiteId)
            .append("; peerSiteHostIds: ").append(Arrays.toString(this.peerSiteHostIds))
            .append("]")
            .toString();
      }
   }

   /**
    * The message is built from the id; for example, id b1 gives "BrokerManager[b1] not found".
    */
   static class BrokerManagerNotFoundException extends TargetNotFoundException {
      BrokerManagerNotFoundException(String brokerManagerId) {
         super(new StringBuilder()
            .append("BrokerManager[")
            .append(brokerManagerId)
            .append("] not found")
            .toString());
      }
   }

   BrokerManagerSourceHostSyncRequest(String brokerManagerId,
                                      String peerSiteId,
                                      String... peerSiteHostIds) {
      // All three BrokerManager requests log through one logger named after this abstract class.
      super(LoggerFactory.getLogger(BrokerManagerSourceHostSyncRequest.class),
         brokerManagerId, peerSiteId, peerSiteHostIds);
   }

   /**
    * @return BrokerManager identified by targetId
    */
   @Override
   BrokerManager getTarget(HostCertificateService service) {
      // The lookup is repeated on every run, so a BrokerManager that disappears after the request
      // was scheduled is detected here.
      BrokerManager brokerManager = service.hbrBrokerService.getBrokerManager(this.targetId);
      if (brokerManager == null) {
         LOG.warn(this + " process ..." + " SKIP: " +
            "BrokerManager [" + this.targetId + "] gone.");
         // Throwing instead of returning null means getTarget never returns null. The warning is
         // logged first and records that the request is skipped.
         throw new BrokerManagerNotFoundException(this.targetId);
      }
      return brokerManager;
   }
}
