/*
 * Registers a host's local replication server endpoint, or repairs an existing registration, and
 * keeps a cache, keyed by host UUID, of host-based server records. A call to registerHbrsrvuw
 * creates one HostTask per host id, which runs an attempt on the scheduled executor. Each attempt
 * reads host info, then either spawns a new registration or updates the connection parameters of
 * the matching cached record. The spawned task reports back later through a task-finished event.
 * Its tag carries a prefix, the host id and a random correlation id, which route the event back to
 * the HostTask, so it can finish, refresh the cache or reschedule. Events for tasks started
 * elsewhere only refresh or prune the cache, and a volatile flag set at shutdown is checked before
 * each step.
 */
package com.vmware.hms.hbrsrvuw;

import com.vmware.hms.app.event.HmsTaskFinishedEvent;
import com.vmware.hms.db.LocksManager;
import com.vmware.hms.db.entities.HbrServerEntity;
import com.vmware.hms.db.entities.HostEntity;
import com.vmware.hms.db.repository.HbrServerRepository;
import com.vmware.hms.hbr.HbrService;
import com.vmware.hms.net.ServerRegistryHms;
import com.vmware.hms.remote.SiteManagerImpl;
import com.vmware.hms.remote.hbr.HbrServerImpl;
import com.vmware.hms.server.ManagedObjectFactory;
import com.vmware.jvsl.util.InetUtil;
import com.vmware.jvsl.util.MoRef;
import com.vmware.vim.binding.hms.remote.HbrServer;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class HbrsrvuwRegistrarService {

   private static final Logger LOG = LoggerFactory.getLogger(HbrsrvuwRegistrarService.class);

   /**
    * Tags starting with this prefix mark tasks spawned here; the event handler routes them to a
    * HostTask and treats every other tag as foreign.
    */
   private static final String TASK_TAG_PREFIX = "hbrsrvuw-reg-";
   /**
    * Separates host id from correlation id in the tag. The handler splits on it and takes tokens 0
    * and 1, so a host id must not contain this text.
    */
   private static final String TASK_TAG_ID = "--id--";

   /**
    * Compared with the type of event result references, so only replication server references
    * update the cache.
    */
   private static final String HBR_SERVER_TYPE = MoRef.getVmodlTypeName(HbrServer.class);

   private final ServerRegistryHms serverRegistryHms;
   private final SiteManagerImpl siteManager;
   private final ScheduledExecutorService scheduledExecutorService;
   private final ManagedObjectFactory moFactory;
   private final HbrServerRepository hbrServerRepository;
   private final LocksManager locksManager;

   /**
    * Holds at most one live HostTask per host id. The entry is removed through
    * reportHostTaskFinished once no more work is expected, so a later request starts afresh.
    */
   private final Map<String, HostTask> hostTaskMap = new ConcurrentHashMap<>();
   /**
    * Decides between new registration and repair. It is filled in the constructor, refreshed by
    * successful register or repair events and pruned by unregister events.
    */
   private final Map<String, HbrServerEntity> hostUuiHbrServerEntityMap = new ConcurrentHashMap<>();

   /**
    * Delay used after a failed or retriable attempt; a failed task event instead uses a fixed 60
    * seconds.
    */
   private final int retryDelaySeconds;
   private final boolean autoRegistration;
   private final boolean autoRepair;

   /**
    * Volatile because executor threads and event threads read it while the shutdown hook writes
    * it.
    */
   private volatile boolean running = true;

   public HbrsrvuwRegistrarService(ServerRegistryHms serverRegistryHms, SiteManagerImpl siteManager,
         ScheduledExecutorService scheduledExecutorService,
         ManagedObjectFactory moFactory,
         HbrServerRepository hbrServerRepository,
         LocksManager locksManager,
         int retryDelaySeconds,
         boolean autoRegistration,
         boolean autoRepair) {

      this.serverRegistryHms = serverRegistryHms;
      this.siteManager = siteManager;
      this.scheduledExecutorService = scheduledExecutorService;
      this.moFactory = moFactory;
      this.hbrServerRepository = hbrServerRepository;
      this.locksManager = locksManager;
      this.retryDelaySeconds = retryDelaySeconds;
      this.autoRegistration = autoRegistration;
      this.autoRepair = autoRepair;

      LOG.info("retryDelaySeconds: {}", retryDelaySeconds);

      // Loaded here so the very first scheduled attempt can already tell an existing registration
      // from a new one.
      loadHbrsrvuwRegistrations();
   }

   /**
    * putIfAbsent drops a duplicate request while a task for the host is live; the new HostTask is
    * then discarded unscheduled.
    */
   public void registerHbrsrvuw(String hostId) {
      HostTask task = new HostTask(hostId);
      if (hostTaskMap.putIfAbsent(hostId, task) == null) {
         task.scheduleRegistration(0);
      }
   }

   @PreDestroy
   void stop() {
      // Already scheduled runs are not cancelled; they return early when they see the flag.
      running = false;
   }

   // private interface

   private void loadHbrsrvuwRegistrations() {
      // Only host-based records are cached; if two share a host UUID, the later one in the list
      // wins.
      LOG.debug("loading hbrsrvuw registrations...");
      List<HbrServerEntity> hbrServers = findAllHbrServers();
      for (HbrServerEntity hbr: hbrServers) {
         if (hbr.isHostBased()) {
            hostUuiHbrServerEntityMap.put(hbr.getHostUUID(), hbr);
         }
      }
      LOG.debug("loading hbrsrvuw registrations...{} loaded", hostUuiHbrServerEntityMap.size());
   }

   /**
    * Returns TRUE when a task was spawned and its outcome will arrive as an event, FALSE for a
    * retriable failure, and null when nothing more will happen (not retriable, skipped, already
    * registered or shutting down). Thrown exceptions make the caller retry.
    */
   private Boolean spawnHbrsrvuwRegistration(String hostId, String taskTag) throws ExecutionException, InterruptedException {
      String msg = new StringBuilder("Register hbrsrvuw from ")
            .append(hostId)
            .toString();
      LOG.debug(msg);

      HbrService.HbrsrvuwInfo info;
      try {
         info = HbrService.getHbrsrvuwInfo(hostId, serverRegistryHms);
      } catch (HbrService.HbrsrvuwInfoException e) {
         // A retriable info failure maps to FALSE (reschedule), any other to null (give up).
         return e.canBeRetried() ? Boolean.FALSE : null;
      }
      // Checked after the info lookup, which may be slow, so no task is spawned once shutdown has
      // begun.
      if (!running) {
         return null;
      }

      // Matched by host UUID, not host id, so a host whose id changed is repaired and gets its
      // stored host id updated.
      HbrServerEntity entity = hostUuiHbrServerEntityMap.get(info.hostUuid);
      if (entity == null) {
         return registerNewHbrsrvuw(hostId, info.hostUuid, info.hostThumbprint,
               info.hostPemCertificate, info.hbrManagementUri, taskTag, msg);
      } else {
         return repairHbrServerRegistration(entity, info.ipAddresses, info.hostManagementIp,
               info.hostThumbprint, info.hostPemCertificate, info.hbrManagementUri,
               hostId, taskTag, msg);
      }
   }

   private Boolean registerNewHbrsrvuw(String hostId, String hostUuid, String hostThumbprint,
         String hostPemCertificate, String hbrManagementUri,
         String taskTag, String msg) throws ExecutionException, InterruptedException {

      msg = new StringBuilder(msg).append(" at ")
            .append(hbrManagementUri).append(" and ")
            .append(hostThumbprint).append(" ...")
            .toString();

      // Disabled auto registration returns null, so the host task ends with no retry.
      if (!autoRegistration) {
         LOG.info(new StringBuilder(msg)
               .append("SKIPPED (auto registration is disabled)")
               .toString());
         return null;
      }

      LOG.info(msg);
      BlockingFuture<ManagedObjectReference> future = new BlockingFuture<>();
      siteManager.registerHbrsrvuw(hbrManagementUri, hostThumbprint, null, hostId,
            hostUuid, hostPemCertificate, taskTag, future);
      // Blocks the executor thread only until a task reference is returned; the registration
      // completes later and is matched through taskTag in handleHmsTaskFinishedEvent.
      ManagedObjectReference taskRef = future.get();
      LOG.debug(new StringBuilder(msg)
            .append("SPAWNED ({})")
            .toString(), taskRef.getValue());

      return Boolean.TRUE;
   }

   private Boolean repairHbrServerRegistration(HbrServerEntity entity, String[] ipAddresses,
         String hostManagementIp, String hostThumbprint, String hostPemCertificate,
         String hbrManagementUri, String hostId,
         String taskTag, String msg) throws ExecutionException, InterruptedException {
      // Runs before the comparison, so the stored host id is updated even when the repair is then
      // skipped or auto repair is disabled.
      updateHbrServerHostId(entity, hostId, msg);

      boolean ipMatch = false;
      boolean thumbprintMatch = false;

      // Both sides are canonicalized so different textual forms of one IPv6 address compare equal;
      // a match with any of the host's addresses counts.
      String currentIp = InetUtil.canonicalizeIpv6Address(entity.getServerAddress());
      String currentThumbprint = entity.getThumbprint(HostEntity.THUMBRINT_ALG_FOR_HBR_SERVER).toString();

      for (String ip: ipAddresses) {
         if (currentIp.equals(InetUtil.canonicalizeIpv6Address(ip))) {
            ipMatch = true;
            break;
         }
      }

      // Thumbprints are compared as exact strings, so any difference in case or separators counts
      // as a change.
      thumbprintMatch = currentThumbprint.equals(hostThumbprint);
      if (ipMatch && thumbprintMatch) {
         LOG.info(new StringBuilder(msg)
               .append("...SKIP (already registered with UUID: {} and IP: {})").toString(),
               entity.getUuid(), currentIp);
         return null;
      }

      // With only the IP differing the message ends "new IP: x"; with both it ends "new IP: x and
      // new thumbprint: y".
      boolean both = !ipMatch && !thumbprintMatch;
      String m = new StringBuilder(msg)
            .append("...update existing registration: ")
            .append(ipMatch ? "" : "new IP: " + hostManagementIp)
            .append(both ? " and " : "")
            .append(thumbprintMatch ? "" : "new thumbprint: " + hostThumbprint)
            .toString();

      if (!autoRepair) {
         LOG.info(new StringBuilder(m).append("...SKIP (auto repair is disabled)").toString());
         return null;
      }

      LOG.info(m);
      // The cast assumes the factory returns the HbrServerImpl implementation for the stored
      // managed object value.
      HbrServerImpl hbrServer = (HbrServerImpl) moFactory.loadHbrServer(entity.getMoValue());
      BlockingFuture<ManagedObjectReference> future = new BlockingFuture<>();
      hbrServer.setConnectionParams(hbrManagementUri, hostThumbprint, taskTag,
            hostPemCertificate, hostId, future);
      ManagedObjectReference taskRef = future.get();
      LOG.debug(new StringBuilder(msg)
            .append("...update existing registration: SPAWNED ({})").toString(), taskRef.getValue());
      return Boolean.TRUE;
   }

   private void updateHbrServerHostId(HbrServerEntity entity, String hostId, String logPrefix) {
      // Skips locking when the id already matches.
      if (hostId.equals(entity.getHostId())) {
         return;
      }

      String token = null;
      try {
         // The lock is keyed by the entity UUID. token stays null if lock throws, so the finally
         // releases only a lock that was taken.
         token = locksManager.lock(entity.getUuid().toString());
         LOG.info(new StringBuilder(logPrefix).append("...update hostId from {} to {}").toString(),
               entity.getHostId(), hostId);
         updateHbrServerHostId(entity, hostId);
      } finally {
         if (token != null) {
            locksManager.release(token);
         }
      }
   }

   @Transactional
   private void updateHbrServerHostId(HbrServerEntity entity, String hostId) {
      // Reloads by managed object value and changes that instance; the cached object passed in is
      // left as it was, and a record deleted in the meantime is ignored.
      entity = hbrServerRepository.find(entity.getMoValue());
      if (entity != null) {
         entity.setHostId(hostId);
      }
   }

   @Transactional(readOnly = true)
   List<HbrServerEntity> findAllHbrServers() {
      // Read-only query used once, by the constructor's cache load.
      return hbrServerRepository.list();
   }

   @Transactional(readOnly = true)
   HbrServerEntity findHbrServerById(String id) {
      // Returns null when no record has this id; callers use the result of an event's server
      // reference.
      return hbrServerRepository.find(id);
   }

   // event listener

   @EventListener
   public void handleHmsTaskFinishedEvent(HmsTaskFinishedEvent event) {

      // Events without a task type cannot be one of the handled kinds and are ignored.
      if (event.getTaskTypeId() == null) {
         return;
      }

      switch (event.getTaskTypeId()) {
      // Register and repair share one handler; the flag only changes log text and the local
      // HostTask's behaviour is the same.
      case "RegisterHbrTask":
         handleHbrServerRegistrationCreatedOrUpdatedEvent(event, true);
         break;

      case "RepairHbrTask":
         handleHbrServerRegistrationCreatedOrUpdatedEvent(event, false);
         break;

      case "UnregisterHbrTask":
         handleHbrServerUnregisteredEvent(event);
         break;

      default:
         break;
      }
   }

   private void handleHbrServerRegistrationCreatedOrUpdatedEvent(HmsTaskFinishedEvent event,
         boolean isCreation) {
      String tag = event.getTaskTag();
      if (tag != null && tag.startsWith(TASK_TAG_PREFIX)) {

         // Example: tag "hbrsrvuw-reg-host-1--id--abc" gives hostId "host-1" and taskCorrelationId
         // "abc".
         tag = tag.substring(TASK_TAG_PREFIX.length());
         String[] token = tag.split(TASK_TAG_ID);
         String hostId = token[0];
         String taskCorrelationId = token[1];

         LOG.info("handleHmsTaskFinishedEvent: [{}][{}]: {}", hostId, taskCorrelationId, event);
         HostTask task = hostTaskMap.get(hostId);
         // With no live task for the host, a local event changes nothing, not even the cache.
         if (task != null) {
            try {
               task.onTaskFinished(taskCorrelationId, event, isCreation);
            } catch (Throwable t) {
               LOG.error("handleHmsTaskFinishedEvent: [{}][{}]: {} FAILURE", hostId,
                     taskCorrelationId, event, t);
               reportHostTaskFinished(hostId);
            }
         }

      } else if (event.isSuccess()) {

         // this is not a local task; we maintain the cache of foreign registrations
         try {
            // Only successful foreign events reach here; failed ones are ignored, and a failure
            // while reading the result is logged and dropped.
            String taskName = isCreation ? "Register" : "Repair";
            ManagedObjectReference ref = (ManagedObjectReference) event.getResult();
            if (HBR_SERVER_TYPE.equals(ref.getType())) {
               HbrServerEntity entity = findHbrServerById(ref.getValue());
               if (entity != null && entity.isHostBased()) {
                  hostUuiHbrServerEntityMap.put(entity.getHostUUID(), entity);
                  LOG.debug("Detected foreign {} hbrsrvuw from {}/{} ({} -> {})", taskName,
                        entity.getHostId(), entity.getHostUUID(), event.getId(), ref.getValue());
               }
            }
         } catch (Throwable t) {
            LOG.error("Failed to handle {}", event, t);
         }
      }
   }

   /**
    * Failed unregisters are ignored. Local and foreign events are treated alike, and the scan
    * removes the first cache entry whose managed object value matches.
    */
   private void handleHbrServerUnregisteredEvent(HmsTaskFinishedEvent event) {
      if (!event.isSuccess()) {
         return;
      }
      // this is not a local task; we maintain the cache of foreign registrations
      Object result = event.getResult();
      LOG.debug("handleUnregisterHbrServerTaskFinishedEvent ({} -> {})...", event.getId(), result);

      if (result instanceof ManagedObjectReference) {
         ManagedObjectReference ref = (ManagedObjectReference) result;
         if (HBR_SERVER_TYPE.equals(ref.getType())) {
            String id = ref.getValue();
            Iterator<Map.Entry<String, HbrServerEntity>> i = hostUuiHbrServerEntityMap.entrySet().iterator();
            while (i.hasNext()) {
               Map.Entry<String, HbrServerEntity> entry = i.next();
               HbrServerEntity entity = entry.getValue();
               if (entity.getMoValue().equals(id)) {
                  i.remove();
                  LOG.debug("handleUnregisterHbrServerTaskFinishedEvent ({} -> {})...record removed",
                        event.getId(), result);
                  return;
               }
            }
         }
      }
      LOG.debug("handleUnregisterHbrServerTaskFinishedEvent ({} -> {})...record not found",
            event.getId(), result);
   }

   private void reportHostTaskFinished(String hostId) {
      // Dropping the entry lets registerHbrsrvuw create a fresh HostTask for this host.
      hostTaskMap.remove(hostId);
   }

   // host task

   class HostTask {

      final String hostId;
      /**
       * Renewed on every schedule, so events from earlier attempts fail the check in
       * onTaskFinished.
       */
      String taskCorrelationId;
      String taskTag;
      /**
       * Non-null means a run is pending or in progress; scheduleRegistration refuses to schedule
       * while it is set.
       */
      ScheduledFuture<?> future;
      /**
       * Counts runs across retries of this task and is used only in log messages.
       */
      int attempt = 0;

      HostTask(String hostId) {
         this.hostId = hostId;
      }

      synchronized void rescheduleRegistration(int delaySeconds) {
         LOG.info("Re-schedule registration of hbrsrvuw from {} ", hostId);
         // Must be cleared first: this is called from the run itself, whose future is still
         // stored, and scheduleRegistration would otherwise do nothing.
         this.future = null;
         scheduleRegistration(delaySeconds);
      }

      synchronized void scheduleRegistration(int delaySeconds) {
         if (future != null || !running) { // already scheduled or shutting down
            return;
         }
         taskCorrelationId = UUID.randomUUID().toString();
         taskTag = new StringBuilder(TASK_TAG_PREFIX)
            .append(hostId).append(TASK_TAG_ID).append(taskCorrelationId)
            .toString();
         // The lambda reads the taskTag field when it runs, not the value at scheduling time.
         this.future = scheduledExecutorService.schedule(() -> {
            registerHbrsrvuw(taskTag);}, delaySeconds, TimeUnit.SECONDS);
      }

      /**
       * Not synchronized; each scheduled future runs it once on an executor thread.
       */
      void registerHbrsrvuw(String taskTag) {
         if (!running) {
            return;
         }
         this.attempt++;
         if (this.attempt > 1) {
            LOG.info("Retrying registration of hbrsrvuw from {} (attempt {})", hostId, attempt);
         }
         boolean retry = false;
         Boolean registrationSpawned = null;
         try {
            registrationSpawned = spawnHbrsrvuwRegistration(hostId, taskTag);
            // Only FALSE retries; TRUE keeps the task entry alive until its event arrives, and
            // null ends the task below.
            retry = registrationSpawned != null && !registrationSpawned.booleanValue();
         } catch (Throwable t) {
            LOG.error("FAILED to register hbrsrvuw from {} (attempt {})", hostId, attempt, t);
            retry = true;
         }
         if (retry) {
            rescheduleRegistration(retryDelaySeconds);
         } else if (registrationSpawned == null) {
            reportHostTaskFinished(hostId);
         }
      }

      synchronized void onTaskFinished(String taskCorrelationId, HmsTaskFinishedEvent event,
            boolean isCreation) {
         // Events from an older attempt carry a stale correlation id and are ignored.
         if (!this.taskCorrelationId.equals(taskCorrelationId)) {
            return;
         }

         String taskName = isCreation ? "Register" : "Repair";

         if (!event.isSuccess()) {
            LOG.error("{} hbrsrvuw from {}...FAILED ({}); will retry",
                  taskName, hostId, event.getId(), event.getError());
            // A failed spawned task retries after a fixed 60 seconds, not after retryDelaySeconds.
            rescheduleRegistration(60);

         } else {

            boolean ok = false;
            Object result = event.getResult();
            LOG.debug("{} hbrsrvuw from {}...OK ({} -> {})", taskName, hostId, event.getId(), result);
            if (result instanceof ManagedObjectReference) {
               ManagedObjectReference ref = (ManagedObjectReference) result;
               if (HBR_SERVER_TYPE.equals(ref.getType())) {
                  ok = true;
                  HbrServerEntity entity = findHbrServerById(ref.getValue());
                  hostUuiHbrServerEntityMap.put(entity.getHostUUID(), entity);
               }
            }
            // Any successful event ends the task; a result that is not a server reference is
            // logged as a failure and not retried.
            reportHostTaskFinished(hostId);
            if (!ok) {
               LOG.error("{} hbrsrvuw from {}...FAILED ({}); will not retry",
                     taskName, hostId, event.getId(), new IllegalStateException());
            }
         }
      }
   }
}
