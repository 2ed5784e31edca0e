/*
 * Keeps in-memory maps of host certificates and thumbprints for this site and each peer site, and
 * schedules their push to HBR servers and, in scale-out mode, to broker managers. init() fills the
 * maps from the host registry, the persisted peer-site hosts and the server registry, then starts
 * the boot-time syncs; host event handlers fail until that has finished. Host add, update and
 * remove events run under a per-site, per-host lock: local hosts change only the map, while peer
 * hosts are also written to the database. Peer-site events add or drop a whole site and start or
 * cancel its certificate sync.
 */
package com.vmware.hms.host;

import com.vmware.hms.app.event.PeerSiteAddedEvent;
import com.vmware.hms.app.event.PeerSiteRemovedEvent;
import com.vmware.hms.app.event.PeerSiteUpdatedEvent;
import com.vmware.hms.db.LocksManager;
import com.vmware.hms.db.entities.HostEntity;
import com.vmware.hms.db.entities.PeerSiteHostEntity;
import com.vmware.hms.db.repository.HbrServerRepository;
import com.vmware.hms.db.repository.HostRepository;
import com.vmware.hms.db.repository.PeerSiteHostRepository;
import com.vmware.hms.event.AsyncEventHandler;
import com.vmware.hms.event.Event;
import com.vmware.hms.event.host.HostAddedEvent;
import com.vmware.hms.event.host.HostRemovedEvent;
import com.vmware.hms.event.host.HostUpdatedEvent;
import com.vmware.hms.net.HbrBrokerService;
import com.vmware.hms.net.ServerRegistryHms;
import com.vmware.jvsl.persistence.Page;
import com.vmware.jvsl.util.SslUtil;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.event.EventListener;
import org.springframework.transaction.annotation.Transactional;

public class HostCertificateService {

   /**
    * Delay in seconds before the syncs started from init(), applied with TimeUnit.SECONDS in
    * scheduleSyncPeerSiteHosts.
    */
   private static final Logger LOG = LoggerFactory.getLogger(HostCertificateService.class);

   private static final long INITIAL_SYNC_DELAY_SEC = 70;

   private final HostRepository hostRepository;
   final String thisHmsUuid;
   final PeerSiteHostRepository peerSiteHostRepository;
   final HbrServerRepository hbrServerRepository;
   private final LocksManager locksManager;
   final ScheduledExecutorService scheduler;
   final ServerRegistryHms serverRegistry;
   final HbrBrokerService hbrBrokerService;
   private final boolean syncPeerSiteHostCertificatesOnBoot;
   private final HbrServerSourceHostSyncTask hbrServerSourceHostSyncTask;
   private final BrokerManagerSourceHostSyncTask brokerManagerSourceHostSyncTask;
   private final PeerSiteHostRemovalTask peerSiteHostRemovalTask;
   /**
    * Volatile so the unsynchronized fast path in init() and ensureInitialized() sees the write
    * made at the end of initImpl().
    */
   private volatile boolean initialized = false;
   private final boolean scaleOutMode;

   /**
    * Known HMS site ids, used as a set: only the keys are read. It can include this HMS's own id,
    * since it is loaded from the registry's server list; host events from a site missing here are
    * ignored.
    */
   private final Map<String, String> peerSites = new ConcurrentHashMap<>();

   /**
    * Local host id (the VC MoId at load time) to its latest entry; replaced only by an event with
    * a strictly higher aggregate version.
    */
   private final Map<String, HostInfoEntry> localSiteHosts = new ConcurrentHashMap<>();

   /**
    * Peer site id to a map of that site's non-removed hosts, mirroring the persisted peer-site
    * host rows; inner maps are created lazily by getPeerSiteHostMap.
    */
   private final Map<String, Map<String, HostInfoEntry>> peerSiteHosts = new ConcurrentHashMap<>();

   /**
    * Streams the live concurrent map, so entries added or removed while the stream is consumed may
    * or may not be seen.
    */
   public Stream<HostInfoEntry> getLocalSiteHosts() {
      return localSiteHosts.values().stream();
   }

   @Autowired
   public HostCertificateService(
         @Value("${hms-server-uuid}")
         String thisHmsUuid,
         HostRepository hostRepository,
         PeerSiteHostRepository peerSiteHostRepository,
         HbrServerRepository hbrServerRepository,
         LocksManager locksManager,
         @Qualifier("scheduledThreadPool")
         ScheduledExecutorService scheduler,
         ServerRegistryHms serverRegistry,
         HbrBrokerService hbrBrokerService,
         @Value("${sync-peer-site-host-certificates-on-boot}")
         boolean syncPeerSiteHostCertificatesOnBoot,
         @Value("${scale-out-mode}")
         boolean scaleOutMode) {
      this.thisHmsUuid = thisHmsUuid;
      this.hostRepository = hostRepository;
      this.peerSiteHostRepository = peerSiteHostRepository;
      this.hbrServerRepository = hbrServerRepository;
      this.locksManager = locksManager;
      this.scheduler = scheduler;
      this.serverRegistry = serverRegistry;
      this.hbrBrokerService = hbrBrokerService;
      this.syncPeerSiteHostCertificatesOnBoot = syncPeerSiteHostCertificatesOnBoot;
      // Each sync task is built with this service, before the remaining fields below are set.
      this.hbrServerSourceHostSyncTask = new HbrServerSourceHostSyncTask(this);
      this.brokerManagerSourceHostSyncTask = new BrokerManagerSourceHostSyncTask(this);
      this.peerSiteHostRemovalTask = new PeerSiteHostRemovalTask(this);
      this.scaleOutMode = scaleOutMode;
   }

   /**
    * Double-checked init: the first call runs initImpl() under the monitor and later calls return
    * at once. If initImpl() throws, the flag stays false and the next call retries the whole load.
    */
   public void init() {
      if (initialized) {
         return;
      }
      synchronized (this) {
         if (!initialized) {
            initImpl();
         }
      }
   }

   @EventListener
   public void handlePeerSiteAddedEvent(PeerSiteAddedEvent peerSite) {
     handlePeerSiteAdded(peerSite.getSiteId());
   }

   @EventListener
   public void handlePeerSiteRemovedEvent(PeerSiteRemovedEvent peerSite) {
      handlePeerSiteRemoved(peerSite.getSiteId());
   }

   @EventListener
   public void handlePeerSiteUpdatedEvent(PeerSiteUpdatedEvent peerSite) {
      // An update only reschedules an immediate sync for the site; its membership in peerSites is
      // left unchanged.
      scheduleSyncPeerSiteHosts(UUID.fromString(peerSite.getSiteId()));
   }

   private void handlePeerSiteAdded(String peerSiteId) {
      LOG.debug("handlePeerSiteAdded: " + peerSiteId);

      // The site is registered before the sync is scheduled so that host events arriving from it
      // are no longer dropped by the peerSites check.
      addPeerSite(peerSiteId);
      scheduleSyncPeerSiteHosts(UUID.fromString(peerSiteId));
   }

    private void scheduleSyncPeerSiteHosts(UUID peerSiteId) {
        // This HMS's own hosts come from the host registry, not from a peer sync (its self-pairing).
        if (thisHmsUuid.equals(peerSiteId.toString())) {
            return;
        }
        LOG.debug("scheduleSyncPeerSiteHosts for HMS[" + peerSiteId + "] (now)");
        scheduleSyncPeerSiteHosts(peerSiteId, 0);
    }

   private void handlePeerSiteRemoved(String peerSiteId) {
      LOG.debug("handlePeerSiteRemoved: " + peerSiteId);

      // Dropping the site id first makes host events that arrive from then on return early. Its
      // persisted rows and cached hosts are then cleared, and the removed map, which is null if
      // nothing was cached, is handed to the sync tasks.
      peerSites.remove(peerSiteId);
      removePeerSiteHosts(peerSiteId);
      Map<String, HostInfoEntry> removedHosts = peerSiteHosts.remove(peerSiteId);
      hbrServerSourceHostSyncTask.scheduleSyncPeerSiteRemoved(peerSiteId, removedHosts);
      if (scaleOutMode) {
         brokerManagerSourceHostSyncTask.scheduleSyncPeerSiteRemoved(peerSiteId, removedHosts);
      }
   }

   public void scheduleSyncHbrServerSourceHosts(String hbrServerId) {
      LOG.debug("scheduleSyncHbrServerSourceHosts: " + hbrServerId);

      // Throws IllegalStateException when called before init() has finished.
      ensureInitialized();
      hbrServerSourceHostSyncTask.scheduleSyncSetAllHostsInHbrServer(hbrServerId);
   }

   @Transactional
   private void removePeerSiteHosts(String peerSiteId) {
      peerSiteHostRepository.removeBySite(peerSiteId);
   }

   private boolean isLocalEvent(Event event) {
      return thisHmsUuid.equals(event.getSourceSiteId());
   }

   /**
    * Blocking wrapper over handleHostUpdateAsync. An interrupt is restored on the thread and then
    * rethrown wrapped; a RuntimeException failure from the locked work is rethrown as is, and any
    * other cause is wrapped in a RuntimeException.
    */
   void handleHostUpdate(Event<String> event, String pemCertificate, String opName) {
      try {
         handleHostUpdateAsync(event, pemCertificate, opName).get();
   } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new RuntimeException(e);
   } catch (ExecutionException e) {
      Throwable cause = e.getCause();
      if (cause instanceof RuntimeException) {
         throw (RuntimeException) cause;
      }

      throw new RuntimeException(cause);
   }
   }

   /**
    * A null certificate, or a source site not in peerSites, completes at once with no work.
    * Otherwise the change runs under a lock keyed by source site and host, so events for one host
    * apply one at a time. Only a real change schedules the HBR server sync, plus the broker
    * manager sync in scale-out mode.
    */
   CompletableFuture<Void> handleHostUpdateAsync(Event<String> event, String pemCertificate, String opName) {
      ensureInitialized();
      if (pemCertificate == null) {
         // nothing interesting in this event
         LOG.debug(opName + " " + event.getSourceSiteId() + ":" + event.getSourceId() + " ignored (certificate=null)");
         return CompletableFuture.completedFuture(null);
      }
      if (!peerSites.containsKey(event.getSourceSiteId())) {
         LOG.debug(opName + " " + event.getSourceSiteId() + ":" + event.getSourceId() + " ignored (not a peer site anymore)");
         return CompletableFuture.completedFuture(null);
      }
      String lockToken = PeerSiteHostEntity.getLockKey(event.getSourceSiteId(), event.getSourceId());
      return locksManager.asyncExecuteLocked("HostCertificateService.handleHostUpdate(" + lockToken + ")", lockToken, () -> {
         boolean updated;
         if (isLocalEvent(event)) {
            updated = handleLocalSiteHostUpdate(pemCertificate, event.getSourceId(), opName, event.getSourceVersion());
         } else {
            updated = handlePeerSiteHostUpdate(pemCertificate, event.getSourceId(), event.getSourceVersion(), event.getSourceSiteId());
         }
         if (updated) {
            hbrServerSourceHostSyncTask.scheduleSyncAddOrUpdateHostInAllHbrServers(event.getSourceSiteId(), event.getSourceId());
            if (scaleOutMode) {
               brokerManagerSourceHostSyncTask.scheduleSyncAddOrUpdateHostInAllBrokerManagers(event.getSourceSiteId(), event.getSourceId());
            }
         }
      });
   }

   /**
    * Applies a local host event to the map only; nothing is persisted. Example: a cached entry at
    * version 5 ignores events with version 5 or lower and is replaced by version 6, which returns
    * true.
    */
   private boolean handleLocalSiteHostUpdate(String pemCertificate, String hostId, String opName, Long sourceVersion) {
      String thumbprint = SslUtil.calcThumbprint(pemCertificate, HostEntity.THUMBRINT_ALG_FOR_HBR_SERVER.getName(), false);
      HostInfoEntry e = new HostInfoEntry(hostId, pemCertificate, thumbprint, sourceVersion);
      HostInfoEntry prev = localSiteHosts.get(hostId);
      if ((prev != null) && (prev.aggregateVersion >= sourceVersion)) {
         LOG.debug(opName + "LocalSiteHost " + hostId + ": not needed " + e);
         return false;
      }
      localSiteHosts.put(hostId, e);
      LOG.debug(opName + "LocalSiteHost " + hostId + ": " + e + "\r\nwas: " + prev);
      LOG.debug(opName + "LocalSiteHost " + hostId + " result: " + localSiteHosts);
      return true;
   }

   @Transactional
   private boolean handlePeerSiteHostUpdate(String pemCertificate, String hostId, Long infoVersion, String sourceHmsUuid) {
      boolean updated = false;
      if (pemCertificate == null) {
         return updated;
      }

      PeerSiteHostEntity entity = peerSiteHostRepository.find(new PeerSiteHostEntity.PK(sourceHmsUuid, hostId));
      if (entity == null) {
         entity = new PeerSiteHostEntity(sourceHmsUuid, hostId, infoVersion, pemCertificate);
         peerSiteHostRepository.create(entity);
         LOG.debug("addPeerSiteHost " + entity);
         updated = true;
      } else if (entity.isRemoved()) {
         updated = entity.resurrect(infoVersion, pemCertificate);
      } else {
         updated = entity.update(infoVersion, pemCertificate);
      }
      getPeerSiteHostMap(entity.getHmsUuid()).put(entity.getHostId(), toHostInfoEntry(entity));
      return updated;
   }

   /**
    * Blocking wrapper over handleHostRemovedEventAsync, with the same interrupt and exception
    * unwrapping as handleHostUpdate.
    */
   void handleHostRemovedEvent(HostRemovedEvent event, String opName) {
      try {
         handleHostRemovedEventAsync(event, opName).get();
         return;
      } catch (InterruptedException e) {
         Thread.currentThread().interrupt();
         throw new RuntimeException(e);
      } catch (ExecutionException e) {
         Throwable cause = e.getCause();
         if (cause instanceof RuntimeException) {
            throw (RuntimeException) cause;
         }

         throw new RuntimeException(cause);
      }
   }

   /**
    * Uses the same lock key as host updates, so a removal and an update of one host never
    * interleave. A local removal counts as a change only if the host was cached; a peer removal
    * defers to handleHostRemovedEventTx.
    */
   CompletableFuture<Void> handleHostRemovedEventAsync(HostRemovedEvent event, String opName) {
      ensureInitialized();
      if (!peerSites.containsKey(event.getSourceSiteId())) {
         LOG.debug(opName + " " + event.getSourceSiteId() + ":" + event.getSourceId() + " ignored (not a peer site anymore)");
         return CompletableFuture.completedFuture(null);
      }
      String lockToken = PeerSiteHostEntity.getLockKey(event.getSourceSiteId(), event.getSourceId());
      return locksManager.asyncExecuteLocked("HostCertificateService.handleHostRemovedEvent(" + lockToken + ")", lockToken, () -> {
         boolean updated = false;
         if (isLocalEvent(event)) {
            String hostId = event.getSourceId();
            HostInfoEntry prev = localSiteHosts.remove(hostId);
            LOG.debug("LocalSiteHost: " + hostId + ":" + prev + "\r\nlocalSiteHosts: " + localSiteHosts);
            updated = prev != null;
         } else {
            updated = handleHostRemovedEventTx(event);
         }
         if (updated) {
            hbrServerSourceHostSyncTask.scheduleSyncRemoveHostsFromAllHbrServers(event.getSourceSiteId(), event.getSourceId());
            if (scaleOutMode) {
               brokerManagerSourceHostSyncTask.scheduleSyncRemoveHostsFromAllBrokerManagers(event.getSourceSiteId(), event.getSourceId());
            }
         }
      });
   }

   @Transactional
   private boolean handleHostRemovedEventTx(HostRemovedEvent event) {
      boolean updated = false;
      PeerSiteHostEntity entity = peerSiteHostRepository.find(new PeerSiteHostEntity.PK(event.getSourceSiteId(), event.getSourceId()));
      if (entity != null) {
         updated = entity.markRemoved(event.getSourceVersion());
         getPeerSiteHostMap(entity.getHmsUuid()).remove(entity.getHostId());
      }
      return updated;
   }

   private void ensureInitialized() {
      if (!initialized) {
         throw new IllegalStateException("not initialized");
      }
   }

   @Transactional(readOnly = true)
   private Stream<HostEntity> getAllLocalSiteHosts() {
      // Local hosts are the active ones plus the new ones, each list read separately and joined.
      return Stream.concat(hostRepository.getAllActiveHost().stream(), hostRepository.getAllNewHost().stream());
   }

   @Transactional(readOnly = true)
   private Page<PeerSiteHostEntity> getPeerSiteHosts(int startIndex) {
      // Fixed page size of 100, starting at the given row offset.
      return peerSiteHostRepository.readPage(100, startIndex);
   }

   /**
    * Returns the live shared map itself, not a snapshot.
    */
   Map<String, Map<String, HostInfoEntry>> getPeerSiteHosts() {
      return peerSiteHosts;
   }

   /**
    * Order matters: peer sites are loaded before the boot-time syncs choose which sites need one,
    * and initialized is set only after everything is loaded and scheduled, so event handlers never
    * run on partial maps.
    */
   private void initImpl() {
      long time = System.currentTimeMillis();
      LOG.debug("initialize... ");

      loadPeerSites();
      loadLocalSiteHosts();
      loadPeerSiteHosts();
      // With boot sync on, a single delayed sync is scheduled with a null site id; otherwise only
      // sites that have no cached hosts get a delayed sync.
      if (syncPeerSiteHostCertificatesOnBoot) {
         scheduleSyncAllPeerSitesHosts();
      } else {
         scheduleNotYetSyncedPeerSitesHosts();
      }
      hbrServerSourceHostSyncTask.scheduleSyncAllHbrServersHosts();
      time = System.currentTimeMillis() - time;

      LOG.debug("initialize... OK (" + time + " ms)");
      initialized = true;
   }

   /**
    * Both broker manager entry points do nothing outside scale-out mode.
    */
   public void scheduleSyncSetAllHostsInBrokerManager(String brokerManagerId) {
      if (scaleOutMode) {
         brokerManagerSourceHostSyncTask.scheduleSyncSetAllHostsInBrokerManager(brokerManagerId);
      }
   }

   public void scheduleSyncAllBrokerManagersHosts() {
      if (scaleOutMode) {
         brokerManagerSourceHostSyncTask.scheduleSyncAllBrokerManagersHosts();
      }
   }

   private void addPeerSite(String peerSiteId) {
      peerSites.put(peerSiteId, "");
   }

   private void loadPeerSites() {
      serverRegistry.getHmsServers().forEach(site -> {
         addPeerSite(site.getUuid().toString());
      });
      LOG.debug("peerSites: " + peerSites);
   }

    /**
     * The thumbprint is taken from the PEM certificate when present, else from the last known
     * thumbprint. A host with neither is skipped and logged, so it is never cached or synced.
     */
    private void loadLocalSiteHosts() {
        getAllLocalSiteHosts().forEach(entity -> {
            String hostId = entity.getVcMoId();
            String pemCertificate = entity.getPemCertificate();
            String thumbprint = null;
            if (pemCertificate != null) {
                thumbprint = SslUtil.calcThumbprint(pemCertificate, HostEntity.THUMBRINT_ALG_FOR_HBR_SERVER.getName(), true);
            }
            else {
                thumbprint = (entity.getLastKnownThumbprint() != null) ? entity.getLastKnownThumbprint().toString()
                        : null;
            }
            if (thumbprint == null) {
                LOG.info("Host " + hostId
                        + " is ignored because, it does not have pem or thumbprint included");
                return;
            }
            HostInfoEntry e = new HostInfoEntry(hostId, pemCertificate, thumbprint, entity.getAggregateVersion());
            localSiteHosts.put(hostId, e);
        });
        LOG.debug("localSiteHosts: " + localSiteHosts);
    }

   /**
    * Lock-free create-on-demand: if two threads race, putIfAbsent keeps the first map and the
    * loser adopts it, so no host written to the loser's map is lost.
    */
   private Map<String, HostInfoEntry> getPeerSiteHostMap(String peerSiteId) {
      Map<String, HostInfoEntry> hostMap = peerSiteHosts.get(peerSiteId);
      if (hostMap == null) {
         hostMap = new ConcurrentHashMap<>();
         Map<String, HostInfoEntry> prev = peerSiteHosts.putIfAbsent(peerSiteId, hostMap);
         if (prev != null) {
            hostMap = prev;
         }
      }
      return hostMap;
   }

   /**
    * Pages through all persisted rows, skipping soft-removed ones. Removed rows still advance the
    * offset, so none is read twice. Example: 250 rows give pages of 100, 100 and 50, then an empty
    * page at offset 250 ends the loop.
    */
   private void loadPeerSiteHosts() {
      int startIndex = 0;
      Page<PeerSiteHostEntity> page = null;
      do {
         page = getPeerSiteHosts(startIndex);
         for (PeerSiteHostEntity entity : page.content()) {
            if (!entity.isRemoved()) {
               getPeerSiteHostMap(entity.getHmsUuid()).put(entity.getHostId(), toHostInfoEntry(entity));
            }
         }
         startIndex += page.content().size();
      } while (!page.content().isEmpty());
      LOG.debug("peerSiteHosts: " + peerSiteHosts);
   }

   /**
    * Derives the thumbprint from the stored PEM on every call, with the entity's version becoming
    * the entry's aggregate version.
    */
   static HostInfoEntry toHostInfoEntry(PeerSiteHostEntity entity) {
      String thumbprint = SslUtil.calcThumbprint(entity.getPemCertificate(), HostEntity.THUMBRINT_ALG_FOR_HBR_SERVER.getName(), true);
      return new HostInfoEntry(entity.getHostId(), entity.getPemCertificate(), thumbprint, entity.getVersion());
   }

    /**
     * Each call schedules a fresh one-shot HostCertificateSyncTask; repeated calls for the same
     * site are not merged.
     */
    private void scheduleSyncPeerSiteHosts(UUID peerSiteId, long delay) {
        Runnable syncTask = new HostCertificateSyncTask(this, peerSiteId);
        scheduler.schedule(syncTask, delay, TimeUnit.SECONDS);
    }

    private void scheduleSyncAllPeerSitesHosts() {
        LOG.debug("scheduleSyncAllPeerSitesHosts (later)");
        scheduleSyncPeerSiteHosts(null, INITIAL_SYNC_DELAY_SEC);
    }

    private void scheduleNotYetSyncedPeerSitesHosts() {
        // This HMS's own id is filtered out because local hosts come from the host registry, not
        // from a peer sync.
        peerSites.keySet().stream().filter(peerSiteId -> !thisHmsUuid.equals(peerSiteId)).forEach(peerSiteId -> {
            Map<String, HostInfoEntry> hostMap = peerSiteHosts.get(peerSiteId);
            if ((hostMap == null) || hostMap.isEmpty()) {
                LOG.debug("scheduleNotYetSyncedPeerSitesHosts for HMS[" + peerSiteId + "] (later)");
                scheduleSyncPeerSiteHosts(UUID.fromString(peerSiteId), INITIAL_SYNC_DELAY_SEC);
            }
        });
    }

   /**
    * Returns one element per requested id in input order, with null for unknown ids. The local
    * site is read from localSiteHosts; for a peer site with no map, getPeerSiteHostMap creates and
    * keeps an empty one.
    */
   List<HostInfoEntry> getHosts(String peerSiteId, String[] peerSiteHostIds) {
      List<HostInfoEntry> result = new LinkedList<>();
      if (thisHmsUuid.equals(peerSiteId)) {
         for (String peerSiteHostId : peerSiteHostIds) {
            result.add(localSiteHosts.get(peerSiteHostId));
         }
         return result;
      }
      Map<String, HostInfoEntry> map = getPeerSiteHostMap(peerSiteId);
      for (String peerSiteHostId : peerSiteHostIds) {
         result.add(map.get(peerSiteHostId));
      }
      return result;
   }

   /**
    * Adapter passing host update events to handleHostUpdateAsync; "update" only labels log lines.
    */
   public static class HostUpdatedEventHandler implements AsyncEventHandler<HostUpdatedEvent> {

      private final HostCertificateService service;

      @Autowired
      public HostUpdatedEventHandler(HostCertificateService service) {
         this.service = service;
      }

      @Override
      public CompletableFuture<Void> handleEvent(HostUpdatedEvent event) {
         return service.handleHostUpdateAsync(event, event.getCertificate(), "update");
      }
   }

   /**
    * Adapter passing host removal events to handleHostRemovedEventAsync.
    */
   public static class HostRemovedEventHandler implements AsyncEventHandler<HostRemovedEvent> {
      private final HostCertificateService service;

      @Autowired
      public HostRemovedEventHandler(HostCertificateService service) {
         this.service = service;
      }

      @Override
      public CompletableFuture<Void> handleEvent(HostRemovedEvent event) {
         return service.handleHostRemovedEventAsync(event, "remove");
      }
   }

   /**
    * Immutable snapshot of one host's certificate, thumbprint and version.
    */
   public static class HostInfoEntry {

      public final String hostId;
      // target certificate for the HBR server connection
      public final String certificate;
      // target thumbprint for the HBR server connection
      public final String thumbprint;
      // the host's aggregate version
      public final long aggregateVersion;

      public HostInfoEntry(String hostId, String certificate, String thumbprint, long aggregateVersion) {
         this.hostId = hostId;
         this.certificate = certificate;
         this.thumbprint = thumbprint;
         this.aggregateVersion = aggregateVersion;
      }

      @Override
      public String toString() {
          // Shows only the first 40 characters of the certificate to keep log lines short.
          String certStr = certificate != null ? certificate.substring(0, 40) + "..." : "null";
          return "HostInfoEntry[certificate=" + certStr
                  + "; thumbprint=" + thumbprint + ']';
      }

      @Override
      public boolean equals(Object o) {
         if (this == o)
            return true;
         if (o == null || getClass() != o.getClass())
            return false;

         HostInfoEntry hostEntry = (HostInfoEntry) o;
         if (aggregateVersion != hostEntry.aggregateVersion)
            return false;
         return hostId.equals(hostEntry.hostId);
      }

      @Override
      public int hashCode() {
         int result = hostId.hashCode();
         // Folds the 64-bit version into an int by XOR of its high and low halves, consistent with
         // equals.
         result = 31 * result + (int) (aggregateVersion ^ (aggregateVersion >>> 32));
         return result;
      }
   }

   /**
    * Adapter passing host added events through the same update path as updates, labelled "add".
    */
   public static class HostAddedEventHandler implements AsyncEventHandler<HostAddedEvent> {

      private final HostCertificateService service;

      @Autowired
      public HostAddedEventHandler(HostCertificateService service) {
         this.service = service;
      }

      @Override
      public CompletableFuture<Void> handleEvent(HostAddedEvent event) {
         return service.handleHostUpdateAsync(event, event.getCertificate(), "add");
      }
   }
}
