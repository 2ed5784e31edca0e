/*
 * Keeps the stored records of hosts that belong to peer HMS sites in step with the host lists
 * those peers report. run calls syncPeerSitesHosts, which picks the sites to sync (the one given
 * to the constructor, or every registered server except this one) and syncs each in turn. A site
 * leaves the pending list once it syncs, or once it is found to be no longer registered. For each
 * site, syncPeerSiteHosts fetches the remote host info through a SiteManager stub, loads the
 * stored entities, and passes every difference to the service as a removed, updated or added
 * event. The task reschedules itself while a run failed or sites remain, so peerSiteIds carries
 * state from one run to the next.
 */
package com.vmware.hms.host;

import com.vmware.hms.db.entities.HmsServerEntity;
import com.vmware.hms.db.entities.PeerSiteHostEntity;
import com.vmware.hms.event.Event;
import com.vmware.hms.event.host.HostAddedEvent;
import com.vmware.hms.event.host.HostRemovedEvent;
import com.vmware.hms.event.host.HostUpdatedEvent;
import com.vmware.hms.net.HmsConnectionContext;
import com.vmware.hms.net.HmsServerView;
import com.vmware.vim.binding.hms.remote.SiteManager;
import com.vmware.vim.binding.hms.remote.SiteManager.HostInfo;
import com.vmware.vim.binding.hms.remote.fault.HmsServerNotRegistered;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.annotation.Transactional;

class HostCertificateSyncTask implements Runnable {

   private static final Logger LOG = LoggerFactory
         .getLogger(HostCertificateSyncTask.class);

   // 30 sec delay if an error happened or sync is not completed aka we have
   // pending peer
   // sites to sync
   static final long LONG_DELAY_SEC = 30;

   private final HostCertificateService service;

   // Peer sites still to be synced; null means all peer sites
   private List<UUID> peerSiteIds = null;

   /**
    * A null peerSiteId leaves the list null so the first run resolves all peer sites; otherwise a
    * one-element mutable list is built, because syncing removes ids from it.
    */
   HostCertificateSyncTask(HostCertificateService service,
         UUID peerSiteId) {
      this.service = service;

      if (peerSiteId != null) {
         peerSiteIds = new ArrayList<>();
         peerSiteIds.add(peerSiteId);
      }
   }

   @Override
   public void run() {
      // Set only when the sync throws, so that a failed run is retried even if some sites were
      // already cleared.
      boolean re = false;
      try {
         syncPeerSitesHosts();
      } catch (Throwable t) {
         LOG.error("syncPeerSitesHosts FAILED:", t);

         re = true;
      }

      // The same instance is rescheduled, so only the ids still pending are retried; e.g. with
      // three peers of which one fails, the next run 30 seconds later syncs only that one.
      if (re || !peerSiteIds.isEmpty()) {
         LOG.debug("re-schedule");

         service.scheduler.schedule(this, LONG_DELAY_SEC, TimeUnit.SECONDS);
      }
   }

   /**
    * synchronized guards the shared peerSiteIds list, which this method fills and trims, against
    * concurrent runs of the same instance.
    */
   private synchronized void syncPeerSitesHosts() {
      String log = "syncPeerSitesHosts... ";
      LOG.debug(log);

      if (peerSiteIds == null) {
         // Resolved only once per task instance: servers are matched to thisHmsUuid by string form
         // to exclude this site, and servers registered after this point are not picked up by this
         // instance.
         peerSiteIds = service.serverRegistry.getHmsServers().stream()
               .map(peerServer -> peerServer.getUuid())
               .filter(uuid -> !service.thisHmsUuid.equals(uuid.toString()))
               .collect(Collectors.toList());
      }

      if (peerSiteIds.isEmpty()) {
         LOG.debug(log + "not needed");

         return;
      }

      LOG.debug(log + "peerSiteIds:" + peerSiteIds);

      Iterator<UUID> i = peerSiteIds.iterator();

      while (i.hasNext()) {
         UUID peerSiteId = i.next();

         // A true result means the site is done (synced, or no longer registered) and its id is
         // dropped; false keeps it for the next scheduled run.
         if (syncPeerSiteHosts(peerSiteId)) {
            i.remove();
         }
      }

      if (peerSiteIds.isEmpty()) {
         LOG.debug(log + "OK");
      } else {
         LOG.debug(log + "FINISHED (" + peerSiteIds.size() + " site(s) left)");
      }
   }

   /**
    * Returns true after a full sync, or after a failure when the peer is no longer registered, so
    * that a deleted peer is not retried forever.
    */
   private boolean syncPeerSiteHosts(UUID peerSiteUuid) {
      String peerSiteId = peerSiteUuid.toString();

      long time = System.currentTimeMillis();

      String log = "syncPeerSiteHosts(" + peerSiteUuid + ")... ";
      LOG.debug(log);

      try {
         Map<String, HostInfo> remoteHosts = getPeerSiteHosts(peerSiteUuid);

         Map<String, PeerSiteHostEntity> dbHosts = findSourceHostEntitiesBySite(
               peerSiteId);

         Iterator<Entry<String, PeerSiteHostEntity>> i = dbHosts.entrySet()
               .iterator();

         while (i.hasNext()) {
            Entry<String, PeerSiteHostEntity> e = i.next();

            PeerSiteHostEntity dbInfo = e.getValue();
            // Taking matched entries out of remoteHosts leaves in it only the hosts with no stored
            // record, which the add step below relies on.
            HostInfo remoteInfo = remoteHosts.remove(e.getKey());

            // A host marked removed stays removed unless the peer still reports it and
            // tryResurrect revives the record; e.g. a removed host that the peer reports at
            // version 5 is revived and then goes through the update path with version 5.
            if (dbInfo.isRemoved() && (remoteInfo == null || !tryResurrect(
                  dbInfo.getHmsUuid(), dbInfo.getHostId(),
                  remoteInfo.getInfoVersion(), remoteInfo.getCertificate()))) {
               LOG.debug(log + "skip host[" + dbInfo.getHostId()
                     + "] - already removed");

               continue;
            } else {
               if (remoteInfo == null) {
                  // The stored version plus one is used, so the removal counts as newer than the
                  // state on record.
                  HostRemovedEvent event = new HostRemovedEvent(
                        dbInfo.getHostId(), dbInfo.getVersion() + 1);
                  event.setSourceSiteId(dbInfo.getHmsUuid());

                  service.handleHostRemovedEvent(event, "syncRemove");
               } else {
                  HostUpdatedEvent event = new HostUpdatedEvent(
                        dbInfo.getHostId(), remoteInfo.getInfoVersion(),
                        remoteInfo.getCertificate());
                  event.setSourceSiteId(dbInfo.getHmsUuid());

                  service.handleHostUpdate((Event) event, remoteInfo.getCertificate(),
                        "syncUpdate");
               }
            }

            i.remove();
         }

         // What is left here is unknown locally, so each host is reported as added with this peer
         // as its source site.
         remoteHosts.forEach((hostId, hostInfo) -> {
            HostAddedEvent event = new HostAddedEvent(hostId,
                  hostInfo.getInfoVersion(), hostInfo.getCertificate());
            event.setSourceSiteId(peerSiteId);
            service.handleHostUpdate((Event) event, hostInfo.getCertificate(),
                  "syncAdd");
         });

         time = System.currentTimeMillis() - time;
         LOG.debug(log + "OK (" + time + " ms)");

         return true;
      } catch (Throwable t) {
         time = System.currentTimeMillis() - time;
         LOG.error(log + "FAILED (" + time + " ms):", t);

         // On any failure the site counts as done only when the peer is gone from the registry;
         // otherwise it stays pending.
         return checkIfPeerGone(peerSiteUuid);
      }
   }

   private boolean checkIfPeerGone(UUID siteUuid) {

      HmsServerEntity peer = service.serverRegistry.findHmsServerByUuid(siteUuid);

      if (peer == null) {
         LOG.info("peer HMS site [" + siteUuid + "] gone");
      }

      return peer == null;

   }

   private Map<String, HostInfo> getPeerSiteHosts(UUID siteUuid)
         throws InterruptedException, HmsServerNotRegistered, ExecutionException {
      HmsServerView view = (HmsServerView) service.serverRegistry.getHmsServer(siteUuid)
            .getAdminView();

      SiteManager siteManager = (SiteManager) view.createStub(SiteManager.class,
            ((HmsConnectionContext) view.getConnectionContext()).getSic().getSiteManager());

      HostInfo hostsInfos[] = siteManager.getHostsInfo(null);

      Map<String, HostInfo> map = new HashMap<>();

      for (HostInfo hostInfo : hostsInfos) {
         // Keyed by host id; if the peer reports the same id twice, the later entry wins.
         map.put(hostInfo.getId(), hostInfo);
      }

      return map;
   }

   @Transactional(readOnly = true)
   Map<String, PeerSiteHostEntity> findSourceHostEntitiesBySite(
         String siteUuid) {
      List<PeerSiteHostEntity> list = service.peerSiteHostRepository
            .findBySite(siteUuid.toString());

      return list.stream()
            .collect(Collectors.toMap(PeerSiteHostEntity::getHostId, Function.identity()));
   }

   @Transactional
   boolean tryResurrect(String sourceHmsUuid, String hostId, long version,
         String pemCertificate) {
      PeerSiteHostEntity entity = service.peerSiteHostRepository
            .find(new PeerSiteHostEntity.PK(sourceHmsUuid, hostId));

      // Returns true only when the record exists, is marked removed and its resurrect call accepts
      // the given version and certificate.
      if (entity != null && entity.isRemoved()) {
         if (entity.resurrect(version, pemCertificate)) {
            return true;
         }
      }

      return false;
   }
}
