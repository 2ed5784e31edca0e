/*
 * Defines the sync requests that push source hosts, as host id and thumbprint pairs, into an HBR
 * server's ReplicationManager. getTarget parses targetId as a UUID, looks the server up in the
 * service's server registry and reaches its ReplicationManager through the admin view. doSync then
 * applies one operation to that manager. Unlike the BrokerManager requests, the full replace here
 * also sends this site's own hosts, keyed by the service's HMS UUID. Requests keep only ids, and
 * host data is read from the HostCertificateService when doSync runs.
 */
package com.vmware.hms.host;

import com.vmware.hms.net.HbrServer;
import com.vmware.hms.net.HbrServerView;
import com.vmware.vim.binding.hbr.replica.PrimaryHostSpec;
import com.vmware.vim.binding.hbr.replica.ReplicationManager;

import java.util.Arrays;
import java.util.Objects;
import java.util.UUID;

import org.slf4j.LoggerFactory;

/**
 * {@link SourceHostSyncRequest} sub-class for Hbr server(ReplicationManager)
 */
abstract class HbrServerSourceHostSyncRequest extends SourceHostSyncRequest<ReplicationManager> {

   /**
    * Add or update host in the Hbr server
    */
   static class AddOrUpdateHostInHbrServer extends HbrServerSourceHostSyncRequest {
      AddOrUpdateHostInHbrServer(String hbrServerId,
                                 String peerSiteId,
                                 String... peerSiteHostId) {
         super(hbrServerId, peerSiteId, peerSiteHostId);
      }

      @Override
      void doSync(HostCertificateService service, ReplicationManager replicationManager) {
         // Any null the service returns for an id is filtered out, so the spec array can be
         // shorter than peerSiteHostIds, or empty. Two ids with one unknown give one spec.
         PrimaryHostSpec[] hostSpecs = service
            .getHosts(this.peerSiteId, this.peerSiteHostIds)
            .stream()
            .filter(Objects::nonNull)
            .map(hostInfo -> new PrimaryHostSpec(hostInfo.hostId, hostInfo.thumbprint))
            .toArray(PrimaryHostSpec[]::new);
         LOG.debug(this + " process ..." +
            "addPrimaryHosts: " + Arrays.toString(hostSpecs));
         replicationManager.addPrimaryHosts(this.peerSiteId, hostSpecs);
      }

      @Override
      public String toString() {
         return new StringBuilder()
            .append(AddOrUpdateHostInHbrServer.class.getSimpleName())
            .append("[")
            .append("hbrServerId: ").append(this.targetId)
            .append("; peerSiteId: ").append(this.peerSiteId)
            .append("; peerSiteHostIds: ").append(Arrays.toString(this.peerSiteHostIds))
            .append("]")
            .toString();
      }
   }

   /**
    * Remove host(s) from Hbr server
    */
   static class RemoveHostsFromHbrServer extends HbrServerSourceHostSyncRequest {
      RemoveHostsFromHbrServer(String hbrServerId, String peerSiteId, String... peerSiteHostId) {
         super(hbrServerId, peerSiteId, peerSiteHostId);
      }

      @Override
      void doSync(HostCertificateService service, ReplicationManager replicationManager) {
         LOG.debug(this + " process ..." +
            "removePrimaryHosts");
         // The ids are forwarded as stored, without checking them against the service's current
         // host data.
         replicationManager.removePrimaryHosts(this.peerSiteId, this.peerSiteHostIds);
      }

      @Override
      public String toString() {
         return new StringBuilder()
            .append(RemoveHostsFromHbrServer.class.getSimpleName())
            .append("[")
            .append("hbrServerId: ").append(this.targetId)
            .append("; peerSiteId: ").append(this.peerSiteId)
            .append("; peerSiteHostIds: ").append(Arrays.toString(this.peerSiteHostIds))
            .append("]")
            .toString();
      }
   }

   /**
    * Set all peer site hosts and local site hosts to HBR Server
    */
   static class SetAllHostsInHbrServer extends HbrServerSourceHostSyncRequest {
      SetAllHostsInHbrServer(String hbrServerId) {
         // The explicit cast passes a null array rather than an empty one, so peerSiteHostIds is
         // null here. doSync reads neither it nor peerSiteId.
         super(hbrServerId, null, (String[]) null);
      }

      @Override
      void doSync(HostCertificateService service, ReplicationManager replicationManager) {
         // Each peer site gets its own setPrimaryHosts call holding all of that site's hosts. For
         // example, sites A with two hosts and B with one host give two calls, with two specs and
         // one spec.
         service.getPeerSiteHosts().entrySet().forEach(mapEntry -> {
            String peerSiteId = mapEntry.getKey();
            PrimaryHostSpec[] hostSpecs = mapEntry.getValue().values().stream()
               .map(hostInfo -> new PrimaryHostSpec(hostInfo.hostId, hostInfo.thumbprint))
               .toArray(PrimaryHostSpec[]::new);
            LOG.debug(this + " process ..." +
               "setPrimaryHosts from peer HMS[" + peerSiteId + "] : " + Arrays.toString(hostSpecs));
            // A peer site with no hosts is still sent, with an empty array.
            replicationManager.setPrimaryHosts(peerSiteId, hostSpecs);
         });

         // also sync local site hosts
         PrimaryHostSpec[] localHosts = service.getLocalSiteHosts()
            .map(hostInfo -> new PrimaryHostSpec(hostInfo.hostId, hostInfo.thumbprint))
            .toArray(PrimaryHostSpec[]::new);
         // The local batch is keyed by the service's own HMS UUID. After this call the server has
         // been given one host list per peer site plus one for this site. getLocalSiteHosts
         // already yields a stream, so no stream() call is needed.
         LOG.debug(this + " process ..." +
            "setPrimaryHosts from this HMS[" + service.thisHmsUuid + "] : " + Arrays.toString(localHosts));
         replicationManager.setPrimaryHosts(service.thisHmsUuid, localHosts);
      }

      @Override
      public String toString() {
         return new StringBuilder()
            .append(SetAllHostsInHbrServer.class.getSimpleName())
            .append("[")
            .append("hbrServerId: ").append(this.targetId)
            .append("]")
            .toString();
      }
   }


   /**
    * The constructor is private, so only the nested subclasses can extend this type, and all of
    * them share one logger named after this class.
    */
   private HbrServerSourceHostSyncRequest(String hbrServerId,
                                          String peerSiteId,
                                          String... peerSiteHostId) {
      super(LoggerFactory.getLogger(HbrServerSourceHostSyncRequest.class),
         hbrServerId, peerSiteId, peerSiteHostId);
   }

   /**
    * @return An instance of {@link ReplicationManager} representing the Hbr server
    */
   @Override
   ReplicationManager getTarget(HostCertificateService service) {
      // UUID.fromString throws IllegalArgumentException if targetId is not in UUID form, and this
      // happens before any lookup.
      HbrServer hbrServer =
         service.serverRegistry.getHbrServer(UUID.fromString(this.targetId));
      if (hbrServer == null) {
         LOG.warn(this + " process ..." + " SKIP: " +
            "HBR server [" + this.targetId + "] gone.");
         // Throwing instead of returning null means getTarget never returns null, and the warning
         // is written before the exception.
         throw new HbrServerNotFoundException(this.targetId);
      }
      // The cast requires the admin view to be an HbrServerView; any other view type would raise
      // ClassCastException.
      return ((HbrServerView) hbrServer.getAdminView()).getReplicationManager();
   }


   /**
    * The message is built from the id; for example, id s1 gives "HBRServer[s1] not found".
    */
   static class HbrServerNotFoundException extends TargetNotFoundException {
      HbrServerNotFoundException(String hbrServerId) {
         super(new StringBuilder()
            .append("HBRServer[")
            .append(hbrServerId)
            .append("] not found")
            .toString());
      }
   }

}
