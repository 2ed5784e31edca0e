/*
 * Keeps the "hbrsrv" service running or stopped on every tracked ESX host, following a desired
 * mode that is on when active scale-out groups exist or a peer offers incoming scale-out pairing.
 * start schedules run at a fixed rate. Each run either recalculates the mode, once the license
 * check interval has passed, or re-syncs every tracked host. Runtime-state notifications and peer
 * events feed the same path. Every sync and calculation is chained through executionStage, so each
 * starts only after the previous one completes. A switch to the off mode first cleans up service
 * directories on datastores, under a write lock, with bounded retries.
 */
package com.vmware.hms.hbrsrvuw;

import static java.lang.Boolean.TRUE;

import com.vmware.hms.app.event.PeerSiteAddedEvent;
import com.vmware.hms.app.event.PeerSiteRemovedEvent;
import com.vmware.hms.db.entities.HbrServerEntity;
import com.vmware.hms.db.entities.HmsServerEntity;
import com.vmware.hms.db.repository.SecondaryGroupRepository;
import com.vmware.hms.gateway.vc.VcGateway;
import com.vmware.hms.hbr.HbrService;
import com.vmware.hms.monitor.taskutil.TaskMonitorFacade;
import com.vmware.hms.net.HbrServer;
import com.vmware.hms.net.HbrServerView;
import com.vmware.hms.net.ServerRegistryHms;
import com.vmware.hms.remote.HmsServerImpl;
import com.vmware.hms.replication.capabilities.ScaleOutModeCapability;
import com.vmware.hms.scaleout.SubscriptionLicenseCache;
import com.vmware.hms.util.LockObjectMap;
import com.vmware.vim.binding.hbr.replica.ServerManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.EventListener;
import org.springframework.transaction.annotation.Transactional;

public class HbrsrvuwServiceManager {
   private static final Logger log = LoggerFactory.getLogger(HbrsrvuwServiceManager.class);

   private static final String HBRSRV = "hbrsrv";

   /**
    * Both constructor flags must be true; when false, start, runtime notifications, hostRemoved
    * and mode calculation all return at once.
    */
   private final boolean enabled;

   /**
    * Null until the first calculation succeeds, then TRUE or FALSE; it is never set back to null,
    * and host syncs skip while it is null.
    */
   private volatile Boolean startHbrsrvModeOn = null;

   private final int manageHbrsrvuwOnHostsRetryIntervalSecs;
   private final ServerRegistryHms serverRegistryHms;
   private final SecondaryGroupRepository secondaryGroupRepository;
   private final SubscriptionLicenseCache subscriptionLicenseCache;
   private final ScheduledExecutorService executor;
   /**
    * Keyed by host id; an entry is created on the first runtime-state report for a host and
    * dropped by hostRemoved.
    */
   private final Map<String, HostOperation> hostOperationMap = new ConcurrentHashMap<>();

   private volatile ScheduledFuture<?> scheduledFuture;

   // Tail of the chain that serializes all sync and mode-calculation operations.
   private final AtomicReference<CompletableFuture<?>> executionStage =
      new AtomicReference<>(CompletableFuture.completedFuture(null));

   /**
    * Zero at start and after a failed calculation, which makes the next scheduled run recalculate
    * instead of only syncing.
    */
   private volatile long lastDesiredModeCheckTimeMills;
   private final long licenseCheckIntervalMills;

   private final int hbrsrvDatastoreCleanupAttempts;
   private final long hbrsrvDatastoreCleanupDelayMills;

   /**
    * Key of the shared read-write lock; cleanupHbrsrvuws takes its write side, so any holder of
    * this token's read side is excluded during cleanup.
    */
   public static final String CLEANUP_LOCK_TOKEN = HbrsrvuwServiceManager.class.getName() + "_cleanup";

   /**
    * Set after construction; cleanupHbrsrvuws calls it, so it must be set before the mode can
    * switch off while cleanup attempts are above zero.
    */
   private volatile HbrService hbrService;

   public HbrsrvuwServiceManager(boolean scaleOutMode,
                                 boolean manageHbrsrvuwOnEsx,
                                 int manageHbrsrvuwOnHostsRetryIntervalSecs,
                                 int licenseCheckIntervalMins,
                                 int hbrsrvDatastoreCleanupAttempts,
                                 long hbrsrvDatastoreCleanupDelaySec,
                                 ServerRegistryHms serverRegistryHms,
                                 SecondaryGroupRepository secondaryGroupRepository,
                                 SubscriptionLicenseCache subscriptionLicenseCache,
                                 ScheduledExecutorService executor) {

      this.enabled = scaleOutMode && manageHbrsrvuwOnEsx;
      this.manageHbrsrvuwOnHostsRetryIntervalSecs = manageHbrsrvuwOnHostsRetryIntervalSecs;
      // Example: 30 minutes gives 30 * 60 * 1000L = 1,800,000 ms.
      this.licenseCheckIntervalMills = licenseCheckIntervalMins * 60 * 1000L;
      this.hbrsrvDatastoreCleanupAttempts = hbrsrvDatastoreCleanupAttempts;
      // Example: 10 seconds gives 10,000 ms between cleanup attempts.
      this.hbrsrvDatastoreCleanupDelayMills = hbrsrvDatastoreCleanupDelaySec * 1000L;
      this.serverRegistryHms = serverRegistryHms;
      this.secondaryGroupRepository = secondaryGroupRepository;
      this.subscriptionLicenseCache = subscriptionLicenseCache;
      this.executor = executor;
   }

   /**
    * The first run comes 5 seconds after start and later runs come every retry interval; calling
    * start again while scheduled only logs a warning.
    */
   public void start() {

      if (!enabled) {
         return;
      }

      if (scheduledFuture != null && !scheduledFuture.isCancelled()) {
         log.warn("Already started.");
         return;
      }

      log.info("Starting...");
      this.scheduledFuture = executor.scheduleAtFixedRate(
         this::run,
         5,
         manageHbrsrvuwOnHostsRetryIntervalSecs,
         TimeUnit.SECONDS
      );
   }

   public void stop() {
      log.info("Stopping...");

      // Cancelling with interruption may cut off a run in progress; clearing the reference below
      // lets start schedule again.
      if (scheduledFuture != null) {
         scheduledFuture.cancel(true);
      }

      this.scheduledFuture = null;
   }

   public void run() {

      try {

         // Because lastDesiredModeCheckTimeMills starts at 0, the first run always recalculates.
         // Example: with last check at T and an interval of 1,800,000 ms, runs before T +
         // 1,800,000 only sync hosts.
         if (System.currentTimeMillis() > lastDesiredModeCheckTimeMills + licenseCheckIntervalMills) {
            calculateDesiredRunningModeAndSync();
            return;
         }

         // A new tail is swapped in before waiting on the old one; next completes when all sync
         // futures finish, even on errors, so the chain never stalls.
         CompletableFuture<Void> next = new CompletableFuture<>();
         CompletableFuture<?> prev = executionStage.getAndSet(next);
         prev.whenComplete((v, e) -> {
            log.info("Scheduling '{}' service state sync on hosts.", HBRSRV);

            CompletableFuture.allOf(hostOperationMap.values()
               .stream()
               .map(HostOperation::syncServiceState)
               .toArray(CompletableFuture[]::new)
               ).whenComplete((unusedValue, unusedError) -> next.complete(null));
         });
      } catch (Throwable t) {
         log.error("Error occurred when scheduling '{}' service state sync on hosts.", HBRSRV, t);
      }
   }

   /**
    * Completes operationFuture in every path: normally when the host is gone or the mode is
    * undefined, and exceptionally when the ensure call fails. In that case the host's recorded
    * state still differs from the mode, so the next periodic run tries again.
    */
   private void ensureHbrsrvServiceStatusOnHost(String hostId, CompletableFuture<Void> operationFuture) {

      HostOperation hostOperation = hostOperationMap.get(hostId);
      if (hostOperation == null) {
         log.debug("Host '{}' is removed from operation map.", hostId);
         operationFuture.complete(null);
         return;
      }

      try {
         VcGateway vcGateway = serverRegistryHms.getAdminVcGateway();

         // The volatile field is read once, so the choice and the log below use the same value
         // even if a calculation changes it meanwhile.
         Boolean startService = startHbrsrvModeOn;
         if (startService == null) {
            log.debug("Desired mode is undefined, skipping ensuring '{}' service state.", HBRSRV);
            operationFuture.complete(null);
            return;
         }

         (startService ? vcGateway.ensureServiceRunning(hostId, HBRSRV)
                       : vcGateway.ensureServiceStopped(hostId, HBRSRV))
            .whenComplete((Object unused, Throwable throwable) -> {
               if (throwable == null) {
                  log.info("Successfully ensured '{}' service running status '{}' on host '{}'.",
                     HBRSRV, startService, hostId);

                  operationFuture.complete(null);
               } else {
                  log.error("Error occurred when ensuring '{}' service running status '{}' on host '{}'." +
                            " Re-scheduling service status check.", HBRSRV, startService, hostId, throwable);

                  operationFuture.completeExceptionally(throwable);
               }
         });
      } catch (Throwable t) {
         log.error("Error occurred on scheduling ensuring service '{}' state task.", HBRSRV, t);

         operationFuture.completeExceptionally(t);
      }
   }

   /**
    * Records the reported state and queues a sync for this host behind the current chain tail.
    * Because next is passed as the result, the chain waits until the ensure call completes, not
    * just until it is issued.
    */
   public void onHbrsrvuwServiceRuntimeStateChange(String hostId, boolean running) {

      if (!enabled) {
         return;
      }

      // computeIfAbsent is atomic on ConcurrentHashMap, so concurrent first reports for one host
      // share a single entry.
      HostOperation hostOperation = hostOperationMap.computeIfAbsent(hostId, HostOperation::new);
      hostOperation.serviceRunning = running;

      CompletableFuture<Void> next = new CompletableFuture<>();
      CompletableFuture<?> prev = executionStage.getAndSet(next);
      prev.whenComplete((v, e) -> hostOperation.syncServiceState(next));
   }

   public void hostRemoved(String hostId) {

      if (!enabled) {
         return;
      }

      log.info("Removing host '{}'.", hostId);
      // A sync already running for this host finds the entry gone in
      // ensureHbrsrvServiceStatusOnHost and completes without acting.
      hostOperationMap.remove(hostId);
   }

   @EventListener
   public void onPeerAdded(PeerSiteAddedEvent event) {
      calculateDesiredRunningModeAndSync();
   }

   /**
    * Unlike onPeerAdded, this blocks the event thread until the recalculation, any cleanup and the
    * host syncs finish; failures are only logged.
    */
   @EventListener
   public void onPeerRemoved(PeerSiteRemovedEvent event) {
      calculateDesiredRunningModeSyncAndWait();
   }

   private void calculateDesiredRunningModeSyncAndWait() {
      try {
         calculateDesiredRunningModeAndSync().get();
      } catch (InterruptedException | ExecutionException e) {
         log.error("Exception occurred when calculating desired state.", e);
      }
   }

   public void setHbrService(HbrService hbrService) {
      this.hbrService = hbrService;
   }

   /**
    * Runs on the executor after the previous stage, whatever that stage's outcome. It recalculates
    * the mode, cleans up if the mode became off, then syncs all hosts. The returned future holds
    * null on success. On failure the timestamp is reset and the future completes exceptionally;
    * later stages use whenComplete, so the chain continues.
    */
   private CompletableFuture<Boolean> calculateDesiredRunningModeAndSync() {

      if (!enabled) {
         return CompletableFuture.completedFuture(null);
      }

      CompletableFuture<Boolean> next = new CompletableFuture<>();
      CompletableFuture<?> prev = executionStage.getAndSet(next);
      // The async variant keeps the blocking cleanup, with its sleeps and waits, on the executor
      // rather than on whichever thread completed the previous stage.
      prev.whenCompleteAsync((ignored, err) -> {
         try {
            log.info("Calculating desired '{}' service mode. Current desired running mode is '{}'", HBRSRV,
               startHbrsrvModeOn);

            boolean modeChanged = calculateScaleOutModeChanged();
            // Cleanup runs only on a change to FALSE, including the first calculation from null to
            // FALSE, and not on later calculations that stay FALSE.
            if (modeChanged && Boolean.FALSE.equals(startHbrsrvModeOn)) {
               cleanupHbrsrvuws();
            }

            log.info("Scheduling '{}' service state change for hosts to '{}'.", HBRSRV, startHbrsrvModeOn);

            CompletableFuture.allOf(hostOperationMap.values()
               .stream()
               .map(HostOperation::syncServiceState)
               .toArray(CompletableFuture[]::new)
            ).whenComplete((v, e) -> {
               // Stamped only after every host sync future finishes, so the interval is measured
               // from the end of this calculation.
               lastDesiredModeCheckTimeMills = System.currentTimeMillis();
               next.complete(null);
            });

         } catch (Throwable throwable) {
            log.error("Error while calculating scale-out mode.", throwable);
            lastDesiredModeCheckTimeMills = 0;
            next.completeExceptionally(throwable);
         }
      }, executor);

      return next;
   }

   /**
    * Skipped when attempts are zero or less. Each attempt drops the datastores it cleaned from
    * both the union and every per-server set, removes servers left with none, and ends early once
    * all are cleaned. Any thrown error ends all attempts and is only logged.
    */
   private void cleanupHbrsrvuws() {

      if (hbrsrvDatastoreCleanupAttempts <= 0) {
         log.info("Skipping datastores cleanup since cleanup attempts configuration value is set to {}.",
                  hbrsrvDatastoreCleanupAttempts
          );
         return;
      }

      ReadWriteLock cleanupLock = LockObjectMap.instance().getReadWriteLock(CLEANUP_LOCK_TOKEN);

      try {
         cleanupLock.writeLock().lock();

         // The loop below shrinks this map's sets and removes its entries, so it is changed in
         // place.
         final Map<HbrServerEntity, Set<String>> hbr2datastoreUuidMap = hbrService.getHbrsrvuwToDatastoreUuidMap();
         if (hbr2datastoreUuidMap.isEmpty()) {
            return;
         }

         // Example: A:{d1,d2} and B:{d2,d3} give the union {d1,d2,d3}, so d2 is counted and
         // cleaned once.
         final Set<String> allDatastores = hbr2datastoreUuidMap.values()
                 .stream()
                 .flatMap(Collection::stream)
                 .collect(Collectors.toSet());

         for (int i = 1; i <= hbrsrvDatastoreCleanupAttempts; i++) {
            log.debug("Datastores cleanup attempt {}...", i);
            log.debug("Datastores to cleanup ({}): {}", allDatastores.size(), allDatastores);

            final Set<String> cleanedUpDatastores = executeDatastoresCleanup(hbr2datastoreUuidMap, allDatastores);
            allDatastores.removeAll(cleanedUpDatastores);

            log.debug("Datastores cleanup attempt {} completed: " +
                            "Cleaned up datastores ({}): {}",
                    i,
                    cleanedUpDatastores.size(),
                    cleanedUpDatastores);

            // Example: after {d1,d2} are cleaned, A is empty and removed, while B keeps {d3} for
            // the next attempt.
            final Iterator<Map.Entry<HbrServerEntity, Set<String>>> iterator = hbr2datastoreUuidMap.entrySet().iterator();
            while (iterator.hasNext()) {
               Map.Entry<HbrServerEntity, Set<String>> entry = iterator.next();
               final Set<String> datastores = entry.getValue();
               datastores.removeAll(cleanedUpDatastores);
               if (datastores.isEmpty()) {
                  log.info("Successfully cleaned up all datastores for hbrsrvuw '{}'.",
                           entry.getKey().getMoValue()
                   );
                  iterator.remove();
               }
            }

            if (hbr2datastoreUuidMap.isEmpty()) {
               log.info("All the datastores have been successfully cleaned up.");
               return;
            }

            log.warn("Failed to cleanup datastores: '{}'.",
                    hbr2datastoreUuidMap.values()
                            .stream()
                            .flatMap(Collection::stream)
                            .collect(Collectors.joining(", ")));

            // No sleep follows the last attempt.
            if (i < hbrsrvDatastoreCleanupAttempts) {
               log.info("Retrying the datastores cleanup in {} milliseconds...",
                       hbrsrvDatastoreCleanupDelayMills
               );
               // Sleeps on the executor thread while holding the write lock; an interrupt lands in
               // the catch below and ends the cleanup.
               Thread.sleep(hbrsrvDatastoreCleanupDelayMills);
            }
         }
      } catch (Throwable t) {
         log.error("Error while scheduling hbrsrvuws cleanup.", t);
      } finally {
         cleanupLock.writeLock().unlock();
      }
   }

   // Greedily assigns each datastore to the hbrsrvuw that sees the most datastores, so each is cleaned up once.
   private Set<String> executeDatastoresCleanup(Map<HbrServerEntity, Set<String>> hbr2datastoreUuidMap,
                                       Set<String> allDatastores) {
      final Set<String> visitedDatastores = new HashSet<>();
      final List<CompletableFuture<Set<String>>> hbrTasks = new ArrayList<>();

      // Largest set first; subtracting sizes cannot overflow because both are non-negative ints.
      // Trace: A:{d1,d2,d3}, B:{d3,d4}, C:{d4} gives A {d1,d2,d3}, then B {d4}, then stop with C
      // never polled.
      final PriorityQueue<Map.Entry<HbrServerEntity, Set<String>>> queue = new PriorityQueue<>(
              (Map.Entry<HbrServerEntity, Set<String>> entry1, Map.Entry<HbrServerEntity, Set<String>> entry2) ->
                      entry2.getValue().size() - entry1.getValue().size());
      hbr2datastoreUuidMap.entrySet().forEach(queue::add);

      // Each per-server set is a subset of allDatastores, so once the visited count matches, every
      // remaining datastore has an owner.
      while (visitedDatastores.size() != allDatastores.size() && !queue.isEmpty()) {

         Map.Entry<HbrServerEntity, Set<String>> entry = queue.poll();
         final HbrServerEntity maxDsHbrsrvuw = entry.getKey();
         final Set<String> maxDatastores = entry.getValue();
         // A server whose datastores were all claimed by larger servers gets no task.
         if (visitedDatastores.containsAll(maxDatastores)) {
            continue;
         }

         final Set<String> datastoresToCleanup = new HashSet<>(maxDatastores);
         datastoresToCleanup.removeAll(visitedDatastores);
         visitedDatastores.addAll(datastoresToCleanup);

         final CompletableFuture<Set<String>> taskFuture = new CompletableFuture<>();
         hbrTasks.add(taskFuture);

         scheduleDatastoreCleanup(maxDsHbrsrvuw, datastoresToCleanup, taskFuture);
      }

      final CompletableFuture<Void> combinedFuture = CompletableFuture.allOf(
              hbrTasks.toArray(hbrTasks.toArray(new CompletableFuture[0])));

      // Waits for every task, and failures are only logged; which datastores succeeded is read
      // from each future below.
      try {
         combinedFuture.get();
      } catch (InterruptedException | ExecutionException e) {
         log.error("Exception during hbrsrvuws cleanup.", e);
      }

      // Failed tasks complete with an empty set or exceptionally, and either way add nothing, so
      // their datastores stay for the next attempt.
      final Set<String> successfullyProcessedDatastores = hbrTasks.stream()
              .map(future -> {
                 try {
                    return future.get();
                 } catch (InterruptedException | ExecutionException e) {
                    return Collections.<String>emptySet();
                 }
              })
              .flatMap(Collection::stream)
              .collect(Collectors.toSet());

      return successfullyProcessedDatastores;
   }

   /**
    * Always completes taskFuture: with the requested UUIDs when the monitored task succeeds, with
    * an empty set when it fails, and exceptionally when starting it throws.
    */
   private void scheduleDatastoreCleanup(HbrServerEntity hbrsrvuw,
                                         Set<String> datastoreUuids,
                                         CompletableFuture<Set<String>> taskFuture) {
      try {
         final HbrServer hbrServer = serverRegistryHms.getHbrServer(hbrsrvuw.getUuid());
         final HbrServerView hbrView = (HbrServerView) hbrServer.getAdminView();
         final ServerManager serverManager = hbrView.getServerManager();

         final String msg = "hbrsrvuw " + hbrsrvuw.getMoValue() + " cleanupServiceDirectory ";

         log.debug("{} for ({}) : {}...", msg, datastoreUuids.size(), datastoreUuids);

         final ManagedObjectReference taskRef =
                 serverManager.cleanupServiceDirectory(datastoreUuids.toArray(new String[0]), true);

         TaskMonitorFacade.monitorHbrTask(taskRef, hbrView)
          .whenComplete((unusedVoid, taskError) -> {
             if (taskError == null) {
                log.info("{}...OK", msg);
                taskFuture.complete(datastoreUuids);
             } else {
                log.error("{}..FAILED", msg, taskError);
                taskFuture.complete(Collections.<String>emptySet());
             }
         });

      } catch (Throwable throwable) {
         log.error("Exception occurred while scheduling cleanup for hbrsrvuw '{}'.",
                 hbrsrvuw.getMoValue(),
                 throwable);
         taskFuture.completeExceptionally(throwable);
      }
   }

   /**
    * Active scale-out groups force TRUE regardless of peers; otherwise the mode follows
    * incomingScaleOutPairingExists. Returns whether the mode changed, and a first value set from
    * null counts as a change.
    */
   private boolean calculateScaleOutModeChanged() {

      if (scaleOutGroupsPresent()) {
         log.info("Configured scale-out groups present, desired '{}' service running mode is 'true'." +
                  " Skipping pairing scale-out capability verification.", HBRSRV);

         boolean modeChanged = !TRUE.equals(startHbrsrvModeOn);
         startHbrsrvModeOn = TRUE;

         return modeChanged;
      }

      final boolean incomingPairingExists = incomingScaleOutPairingExists();

      final StringBuilder msg = new StringBuilder("Current '{}' service desired running mode is '{}'. ")
         .append("Peer with 'incoming' pairing capability exists '{}'. ");

      // The null check comes first because the comparison unboxes the Boolean field.
      if (startHbrsrvModeOn != null && startHbrsrvModeOn == incomingPairingExists) {
         log.info(msg.append("Desired mode is not changed.").toString(),
            HBRSRV, startHbrsrvModeOn, incomingPairingExists);
         return false;
      }

      log.info(msg.append("Switching desired mode to '{}'.").toString(),
         HBRSRV, startHbrsrvModeOn, incomingPairingExists, incomingPairingExists);

      startHbrsrvModeOn = incomingPairingExists;
      return true;
   }

   private boolean incomingScaleOutPairingExists() {

      // Throws until the license cache has a value; calculateDesiredRunningModeAndSync catches
      // this and resets the timestamp, so the next run retries. Only whether the value exists is
      // checked here.
      if (subscriptionLicenseCache.isLicensePresent() == null) {
         throw new IllegalStateException("Subscription license value is not yet calculated.");
      }

      for (HmsServerEntity hmsServerEntity : serverRegistryHms.getHmsServers()) {

         // The first peer with incoming capability ends the search; no peers, or none with it,
         // gives false.
         HmsServerImpl hmsServer = new HmsServerImpl(hmsServerEntity);

         if (hmsServer.getPairingCapabilities()
            .capability(ScaleOutModeCapability.class)
            .incoming()) {

            log.debug("Peer '{}' with 'incoming' pairing capability exists.", hmsServerEntity.getUuid());
            return true;

         }
      }

      log.debug("No peers with 'incoming' pairing capability found.");
      return false;
   }

   @Transactional(readOnly = true)
   boolean scaleOutGroupsPresent() {
      // Any positive count of active scale-out groups means true.
      if (secondaryGroupRepository.getActiveScaleOutGroupsCount() > 0) {
         return true;
      }
      return false;
   }

   private class HostOperation {
      final String hostId;
      /**
       * Last reported state; it is written by notification threads and read by sync tasks on the
       * executor.
       */
      volatile boolean serviceRunning;

      private HostOperation(String hostId) {
         this.hostId = hostId;
      }

      /**
       * Returns the runAsync future, which completes once the check has run and any ensure call
       * has been issued. The new result future passed in is completed separately.
       */
      private CompletableFuture<Void> syncServiceState() {
         return syncServiceState(new CompletableFuture<Void>());
      }

      /**
       * result is completed in every branch, directly or by ensureHbrsrvServiceStatusOnHost once
       * the ensure call finishes.
       */
      private CompletableFuture<Void> syncServiceState(CompletableFuture<Void> result) {
         return CompletableFuture.runAsync(() -> {

            if (startHbrsrvModeOn == null) {
               log.debug("Desired mode is not yet calculated, skipping sync for host '{}'.", hostId);
               result.complete(null);
            } else
            if (serviceRunning == startHbrsrvModeOn) {
               log.info("Service '{}' on host '{}' is already in desired '{}' state.",
                  HBRSRV, hostId, serviceRunning);
               result.complete(null);
            } else
               ensureHbrsrvServiceStatusOnHost(hostId, result);

         }, executor);
      }
   }
}
