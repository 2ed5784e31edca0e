/*
 * Keeps the auto-decommission flag of host-based hbrsrvuw server records in step with host and
 * server events, and periodically starts a rebalancing workflow and unregisters servers of removed
 * or disallowed hosts. Event listeners feed four DelaySet instances, each of which holds a key
 * back until its timeout has passed. start() schedules run() at a fixed rate; each run snapshots
 * those sets, writes the flag onto the records via syncHbrsrvuwsDecommisionState, counts fixable
 * replications in checkReplicationsHealth and passes that count to rebalanceReplications. The
 * rebalance in flight, the last rebalance time and a force flag are shared between the scheduler
 * thread and task completion callbacks. Records already auto-decommissioned at construction skip
 * the first delay, so that state carries over a restart.
 */
package com.vmware.hms.hbrsrvuw;

import com.vmware.hms.HmsTask;
import com.vmware.hms.HmsTaskManager;
import com.vmware.hms.db.entities.HbrServerEntity;
import com.vmware.hms.db.entities.HostEntity;
import com.vmware.hms.db.entities.ManagedObjectServerEntity;
import com.vmware.hms.db.entities.SecondaryGroupEntity;
import com.vmware.hms.db.repository.HbrServerRepository;
import com.vmware.hms.db.repository.SecondaryGroupRepository;
import com.vmware.hms.hbr.HbrService;
import com.vmware.hms.hbrsrvuw.loadbalancer.HbrsrvuwLoadBalanceWorkflow;
import com.vmware.hms.remote.SiteManagerImpl;
import com.vmware.hms.replication.events.HbrServerConnectionStatusAppEvent;
import com.vmware.hms.replication.events.HostDisallowedAppEvent;
import com.vmware.hms.replication.events.HostHbrsrvuwServiceRuntimeStateChangedAppEvent;
import com.vmware.hms.replication.events.HostMaintenanceModeUpdatedAppEvent;
import com.vmware.hms.replication.events.HostRemovedAppEvent;
import com.vmware.hms.task.TaskFuture;
import com.vmware.jvsl.util.DiagnosticContext;
import com.vmware.jvsl.util.MoRef;
import com.vmware.vim.binding.hms.remote.HbrServer;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.EventListener;
import org.springframework.transaction.annotation.Transactional;

/**
 * Periodically monitors the hbrsrvuw servers and their replications and re-balance them if needed
 */
public class HbrsrvuwMonitor {
   private static final Logger log = LoggerFactory.getLogger(HbrsrvuwMonitor.class);

   private final long runRateSeconds;
   private final boolean rebalancerEnabled;
   /**
    * Minimum gap between rebalances while fixable replications exist; it is also used to back-date
    * the start time and, halved, after a failed rebalance.
    */
   private final long minRebalanceDelayMillis;
   /**
    * Once this gap has passed, a rebalance is launched even when nothing is fixable.
    */
   private final long maxRebalanceDelayMillis;

   private final HbrsrvuwRegistrarService  hbrsrvuwRegistrar;
   private final ScheduledExecutorService  scheduledExecutor;
   private final SecondaryGroupRepository  secondaryGroupRepository;
   private final HbrServerRepository hbrServerRepository;
   private final SiteManagerImpl siteManager;
   private final ScaleOutDisallowedIssuesManager scaleOutDisallowedIssuesManager;
   private final HbrService hbrService;
   private final HmsTaskManager taskManager;
   /**
    * Host-based servers that were auto-decommissioned when the monitor was built, keyed both ways.
    * The first disconnect or maintenance report for a server or its host consumes the pair from
    * both maps, so the no-delay shortcut applies only once.
    */
   private final Map<String /*hbrUuid*/, String /*hostId*/> initiallyDecommissionedHbrsrvuwUuid2HostIdMap;
   private final Map<String /*hostId*/, String /*hbrUuid*/> initiallyDecommissionedHostId2HbrsrvuwUuidMap;

   /**
    * Server uuids reported disconnected; each becomes visible to run() only after the disconnect
    * timeout.
    */
   private final DelaySet<String /*hbrUuid*/> disconnectedHbrsrvuws;
   private final DelaySet<String /*hostId*/> hostsInMaintenance;
   private final DelaySet<String /*hostId*/> hostsRemoved;
   /**
    * Zero delay, so any host added here is reported by the next set() call.
    */
   private final DelaySet<String /*hostId*/> hostsDisallowed;

   /**
    * Written by the rebalance completion callback on another thread and read by the scheduler
    * thread, hence volatile.
    */
   private volatile long                                                    lastRebalanceTimestamp;
   /**
    * Non-null while a rebalance task is running; rebalanceReplications skips its whole tick while
    * it is set.
    */
   private volatile TaskFuture<ManagedObjectReference> rebalanceFuture                   = null;

   private ScheduledFuture<?> runFuture;
   private volatile boolean running = false;
   /**
    * Only the scheduled run() touches this, and fixed-rate runs never overlap, so it needs no
    * lock.
    */
   private int iteration = 0;

   /**
    * Set by forceRebalancing() and consumed by the next rebalanceReplications() call that gets
    * past the in-flight check.
    */
   private final AtomicBoolean forceRebalancing = new AtomicBoolean(false);

   public HbrsrvuwMonitor(HbrsrvuwRegistrarService hbrsrvuwRegistrar
         , ScheduledExecutorService scheduledExecutor
         , HbrService hbrService
         , SecondaryGroupRepository secondaryGroupRepository
         , HbrServerRepository hbrServerRepository, HmsTaskManager taskManager, SiteManagerImpl siteManager
         , ScaleOutDisallowedIssuesManager scaleOutDisallowedIssuesManager, int runRateSeconds
         , int hostMaintenanceModeTimeoutSec, int disconnectedHbrsrvuwTimeoutSec
         , int hostRemovedTimeoutSec, boolean rebalancerEnabled, int minRebalanceDelaySec, int maxRebalanceDelaySec) {
      this.hbrsrvuwRegistrar = hbrsrvuwRegistrar;
      this.scheduledExecutor = scheduledExecutor;
      this.hbrService = hbrService;
      this.secondaryGroupRepository = secondaryGroupRepository;
      this.hbrServerRepository = hbrServerRepository;
      this.taskManager = taskManager;
      this.siteManager = siteManager;
      this.scaleOutDisallowedIssuesManager = scaleOutDisallowedIssuesManager;

      this.runRateSeconds = runRateSeconds;
      this.rebalancerEnabled = rebalancerEnabled;
      // Multiplying by a long literal keeps large second values from overflowing int arithmetic.
      this.minRebalanceDelayMillis = minRebalanceDelaySec * 1000L;
      this.maxRebalanceDelayMillis = maxRebalanceDelaySec * 1000L;

      this.disconnectedHbrsrvuws = new DelaySet<>(disconnectedHbrsrvuwTimeoutSec * 1000L);
      this.hostsInMaintenance = new DelaySet<>(hostMaintenanceModeTimeoutSec * 1000L);
      this.hostsRemoved = new DelaySet<>(hostRemovedTimeoutSec * 1000L);
      this.hostsDisallowed = new DelaySet<>(0);

      // Back-dating by the minimum gap makes minDelayPassed true on the first tick that finds fixable
      // replications. Example: with min 300 s the timestamp is now minus 300000 ms, so the
      // condition time > timestamp + 300000 holds as soon as any time passes.
      lastRebalanceTimestamp = System.currentTimeMillis() - minRebalanceDelayMillis;

      // Without a registrar the monitor keeps only its in-memory sets: no initial state is read
      // from the repository, and service start events register nothing.
      if (hbrsrvuwRegistrar == null) {
         log.debug("disabled");
         initiallyDecommissionedHbrsrvuwUuid2HostIdMap = Collections.emptyMap();
         initiallyDecommissionedHostId2HbrsrvuwUuidMap = Collections.emptyMap();
         return;
      }

      log.info("run-rate-sec: {}; maintenance-timeout-sec: {}; disconnect-timeout-sec: {}; min-rebalance-delay-sec: {}; max-rebalance-delay-sec: {}"
            , runRateSeconds, hostMaintenanceModeTimeoutSec, disconnectedHbrsrvuwTimeoutSec, minRebalanceDelaySec, maxRebalanceDelaySec);

      this.initiallyDecommissionedHbrsrvuwUuid2HostIdMap = getInitiallyAutoDecommissionedHbrsrvuws();
      // Inverted copy for lookups by host id; toConcurrentMap throws IllegalStateException if two
      // such servers share a host id.
      this.initiallyDecommissionedHostId2HbrsrvuwUuidMap = this.initiallyDecommissionedHbrsrvuwUuid2HostIdMap.entrySet()
            .stream().collect(Collectors.toConcurrentMap(Map.Entry::getValue, Map.Entry::getKey));

      log.debug("initially auto decommissioned hbrsrvuws: {}", this.initiallyDecommissionedHbrsrvuwUuid2HostIdMap.keySet());
      // setInitially RemovedHost
      setInitiallyRemovedHosts();
      log.debug("initially removed hosts: {}",hostsRemoved.set());
      // set initially disallowed hosts
      setInitiallyDissallowedHosts();
      log.debug("initially disallowed hosts: {}",hostsDisallowed.set());
   }

   @EventListener(HostHbrsrvuwServiceRuntimeStateChangedAppEvent.class)
   public void onHbrsrvuwServiceRuntimeStateChange(HostHbrsrvuwServiceRuntimeStateChangedAppEvent event) {
      // Any new runtime report for the host ends its disallowed state, and this happens even when
      // the registrar is absent.
      hostsDisallowed.remove(event.getHostId());
      if (hbrsrvuwRegistrar == null) {
         return;
      }
      if (event.isRunning()) {
         hbrsrvuwRegistrar.registerHbrsrvuw(event.getHostId());
      }
   }

   /**
    * Only logs; datastore mount changes alter no state here.
    */
   public void onHostDatastoreMountsUpdate(Set<String> allMountingHosts, String datastoreId) {
      log.debug("onHostDatastoreMountsUpdate {} : {}", datastoreId, allMountingHosts);
   }

   public void onDatastoreRemoved(String datastoreUuid) {
      log.debug("onDatastoreRemoved {}", datastoreUuid);
   }

   @EventListener(HostMaintenanceModeUpdatedAppEvent.class)
   public void onHostMaintenanceModeUpdate(HostMaintenanceModeUpdatedAppEvent event) {
      log.debug("onHostMaintenanceModeUpdate {} : {}", event.getHostId(), event.isMaintenanceMode());
      // A maintenance change likewise ends the disallowed state before the maintenance set is
      // updated.
      hostsDisallowed.remove(event.getHostId());
      onHostMaintenanceModeUpdateImpl(event.getHostId(), event.isMaintenanceMode());
   }

   @EventListener(HostRemovedAppEvent.class)
   public void onHostRemovedAppEvent(HostRemovedAppEvent event) {
      log.debug("onHostRemoved {}", event.getHostId());
      // Delayed by the host-removed timeout; the host is then tracked by the removal set rather
      // than the disallowed set.
      hostsRemoved.add(event.getHostId(), true);
      hostsDisallowed.remove(event.getHostId());
   }

   @EventListener(HbrServerConnectionStatusAppEvent.class)
   public void onHbrServerConnectionStatusAppEvent(HbrServerConnectionStatusAppEvent event) {
      log.debug("onHbrServerConnectionStatusAppEvent {} : {}", event.getHbrsrvUuid(), event.isConnected());
      // Events without a host id are ignored, so only host-based servers are tracked. A reconnect
      // drops the entry at once, whether it was still pending or already ready.
      if (event.getHostId() != null) {
         String uuid = event.getHbrsrvUuid();
         if (event.isConnected()) {
            disconnectedHbrsrvuws.remove(uuid);
         } else {
            disconnectedHbrsrvuws.add(uuid, delayHbrsrvuwDisconnect(uuid));
         }
      }
   }

   @EventListener(HostDisallowedAppEvent.class)
   public void onHostDisallowed(HostDisallowedAppEvent event) {
      log.debug("onHostDisallowed {}", event.getHostId());
      // Added without delay, so the next run() auto-decommissions the server on that host.
      hostsDisallowed.add(event.getHostId(), false);
   }

  public void onHostMaintenanceModeUpdateImpl (String hostId,  boolean maintenanceMode) {
      if (maintenanceMode) {
         // Leaving maintenance cancels the entry, whether it was still pending or already ready.
         hostsInMaintenance.add(hostId, delayHbrsrvuwMaintenance(hostId));
      } else {
         hostsInMaintenance.remove(hostId);
      }
   }

  /**
   * Returns false, meaning report at once, only for a server that was auto-decommissioned at
   * start-up and has no disconnect entry yet. Example: server U was auto-decommissioned before a
   * restart. Its first disconnect event removes U from both maps and returns false, so U is ready
   * at the next run() and stays decommissioned with no timeout gap. A later disconnect of U finds
   * no map entry and is delayed as usual.
   */
  private boolean delayHbrsrvuwDisconnect(String hbrUuid) {
      boolean delay = true;
      String hostId = initiallyDecommissionedHbrsrvuwUuid2HostIdMap.remove(hbrUuid);
      boolean wasInitiallyDecommissioned = hostId != null;
      if (wasInitiallyDecommissioned) {
         initiallyDecommissionedHostId2HbrsrvuwUuidMap.remove(hostId);
         boolean noInitialStateYet = !disconnectedHbrsrvuws.contains(hbrUuid);
         if (noInitialStateYet) {
            delay = false;
         }
      }
      log.debug("report disconnected hbrsrvuw {} with{} delay", hbrUuid, delay ? "" : "out");
      return delay;
   }

   /**
    * Same rule as delayHbrsrvuwDisconnect, keyed by host id. Either method consumes the pair from
    * both maps, so a server gets the shortcut for only its first report of either kind.
    */
   private boolean delayHbrsrvuwMaintenance(String hostId) {
      boolean delay = true;
      String hbrUuid = initiallyDecommissionedHostId2HbrsrvuwUuidMap.remove(hostId);
      boolean wasInitiallyDecommissioned = hbrUuid != null;
      if (wasInitiallyDecommissioned) {
         initiallyDecommissionedHbrsrvuwUuid2HostIdMap.remove(hbrUuid);
         boolean noInitialStateYet = !hostsInMaintenance.contains(hostId);
         if (noInitialStateYet) {
            delay = false;
         }
      }
      log.debug("report maintenance hbrsrvuw at host {} with{} delay", hostId, delay ? "" : "out");
      return delay;
   }

   @Transactional(readOnly = true)
   Map<String, String> getInitiallyAutoDecommissionedHbrsrvuws() {
      // Keeps only host-based records that carry the auto-decommission flag. Keys are uuid
      // strings, so they compare directly with the uuid strings carried by connection events.
      // Duplicate uuids would make toMap throw.
      return hbrServerRepository.list().stream()
            .filter(entity -> entity.isHostBased() && entity.isAutoDecommissioned())
            .collect(Collectors.toMap(entity -> entity.getUuid().toString(), HbrServerEntity::getHostId));
   }

   private void setInitiallyRemovedHosts() {
      List<String> removedHostIds = getRemovedHostsIds();
      removedHostIds.forEach(hostId -> hostsRemoved.add(hostId, false));
   }

   private void setInitiallyDissallowedHosts() {
      getDisallowedHostsIds().forEach(hostId -> hostsDisallowed.add(hostId, false));
   }

   @Transactional(readOnly = true)
   List<String> getRemovedHostsIds() {
      return hbrServerRepository.getHbrsrvuwHostIdsWithoutHostEntity();
   }

   @Transactional(readOnly = true)
   List<String> getDisallowedHostsIds() {
      return hbrServerRepository.getHbrsrvuwsByHostStates(HostEntity.HostState.DISALLOWED);
   }



   public synchronized void start() {
      log.debug("start");
      running = true;
      // An initial delay of 0 runs the first check right away. runNoThrow wraps run() because
      // ScheduledExecutorService never runs a periodic task again once it throws.
      runFuture = scheduledExecutor.scheduleAtFixedRate(this::runNoThrow, 0, runRateSeconds, TimeUnit.SECONDS);
   }

   public synchronized void stop() {
      log.debug("stop");
      this.running = false;
      if (runFuture != null) {
         // cancel(false) lets a run already in progress finish. The cleared running flag makes any
         // run that starts afterwards return at once.
         runFuture.cancel(false);
      }
   }

   private void runNoThrow() {
      try {
         run();
      } catch (Throwable t) {
         log.error("run FAILED", t);
      }
   }

   private void run() {
      if (!running) {
         return;
      }

      iteration++;
      // Tags this run's log lines with the iteration number; the finally block clears the tag so
      // it does not carry over to other work on the pooled thread.
      DiagnosticContext.getDiagnosticContext().setupNdc("#" + iteration);

      try {
         // Each set() call promotes entries whose delay has elapsed and returns a copy, so events
         // arriving during this run do not change the sets being evaluated.
         Set<String> hostsInMaintenance = this.hostsInMaintenance.set();
         Set<String> disconnectedHbrsrvuwUUIDs = this.disconnectedHbrsrvuws.set();
         Set<String> removedHosts = this.hostsRemoved.set();
         Set<String> disallowedHosts = this.hostsDisallowed.set();

         List<HbrServerEntity> nonDecommissionedHbrsrvuws = syncHbrsrvuwsDecommisionState(hostsInMaintenance, disconnectedHbrsrvuwUUIDs, removedHosts, disallowedHosts);

         // The rebalance decision is driven by the count of unhealthy replications that some
         // healthy server could take over.
         int fixableReplicationCount = checkReplicationsHealth(nonDecommissionedHbrsrvuws);

         rebalanceReplications(fixableReplicationCount);

      } finally {
         DiagnosticContext.getDiagnosticContext().clear();
      }
   }

   private void rebalanceReplications(int fixableReplicationCount) {
      // A rebalance still in progress blocks a new one. The force flag is not consumed here, so a
      // forced run stays pending until that task ends.
      if (rebalanceFuture != null) {
         log.info("rebalance is still running");
         return;
      }

      long time =  System.currentTimeMillis();
      long _lastRebalanceTimestamp = lastRebalanceTimestamp;
      boolean forceRunRequested = forceRebalancing.getAndSet(false);

      // minDelayPassed means fixable replications exist and the minimum gap has passed; maxDelayPassed means the
      // maximum gap has passed regardless. Example with min 300 s and max 3600 s: if the last
      // rebalance was 400 s ago, minDelayPassed holds only when fixableReplicationCount > 0 and maxDelayPassed is
      // false; if it was 4000 s ago, both gaps have passed.
      boolean minDelayPassed = (fixableReplicationCount > 0) && (time > _lastRebalanceTimestamp + minRebalanceDelayMillis);
      boolean maxDelayPassed = (time > _lastRebalanceTimestamp + maxRebalanceDelayMillis);

      // With the rebalancer disabled, lastRebalanceTimestamp is never updated. Once the maximum
      // gap has passed, this branch is therefore taken on every tick, and processRemovedHosts runs
      // each time.
      if (!rebalancerEnabled && maxDelayPassed) {
         log.info("Scale-out replication groups rebalancer is disabled.");
      } else if(rebalancerEnabled && (minDelayPassed || maxDelayPassed || forceRunRequested)) {
         log.info("launch rebalance{}",
               forceRunRequested ? " (force run)"
                     : (maxDelayPassed && !minDelayPassed) ? " (was not run recently)"
                     : "");

         launchRebalancingWorklfow();
      } else	if (fixableReplicationCount > 0) {
         log.info("rebalance run too recently, must wait for at least {}s", (_lastRebalanceTimestamp + minRebalanceDelayMillis - time) / 1000);
         return;
      } else {
         log.info("rebalance not needed");
         return;
      }
      // Reached only after launching a rebalance or, when disabled, after the maximum gap, so
      // unconfiguring servers of removed hosts follows the rebalance schedule.
      processRemovedHosts();
   }


   private void launchRebalancingWorklfow() {
      // rebalanceFuture is set before the task starts, so the next tick already sees a rebalance
      // in flight.
      TaskFuture<ManagedObjectReference> future = rebalanceFuture = new TaskFuture<>();
      HmsTask task = taskManager.runTaskBuilder(new HbrsrvuwLoadBalanceWorkflow(false))
            .name("Re-balancing replications between hbrsrvuw's")
            .typeId("HbrsrvuwBalanceReplicationsTask")
            .future(future)
            .executorId("hms-main")
            .allowParallelWorkflow(false)
            .run();

      String taskId = task != null ? task._getRef().getValue() : null;
      log.debug("rebalance {}", taskId == null ? "start FAILED" : "started (" + taskId + ")");

      // Runs when the task ends, possibly on another thread; clearing rebalanceFuture lets later
      // ticks rebalance again.
      future.getTaskResultFuture().whenComplete((result, err) -> {
            if (err == null) {
               log.debug("rebalance finished ({})", taskId);
               lastRebalanceTimestamp = System.currentTimeMillis();
               rebalanceFuture = null;
            } else {
               log.debug("rebalance FAILED ({})", taskId, err);
               // A failure back-dates the timestamp by half the minimum gap, so a retry for
               // fixable replications comes after half the usual wait. With min 300 s, the retry
               // can come 150 s after the failure; the maximum gap is shortened by the same 150 s.
               lastRebalanceTimestamp = System.currentTimeMillis() - minRebalanceDelayMillis / 2;
               rebalanceFuture = null;
            }
         });
   }

   private void processRemovedHosts() {
      // Each returned server is unregistered asynchronously. Its host leaves hostsRemoved only
      // when unregistration succeeds, so after a failure the host is picked up again on a later
      // pass.
      Collection<HbrServerEntity> hbrsrvuws = syncRemovedHostsAndGetHbrsrvuwsToUnconfigure();

      for (HbrServerEntity hbrsrvuw : hbrsrvuws) {
         TaskFuture<ManagedObjectReference> taskFuture = new TaskFuture<>();
         siteManager.unregisterHbrServer(new MoRef(HbrServer.class, hbrsrvuw.getMoValue()),
                                         hbrsrvuw.getAggregateVersion(), taskFuture);

         taskFuture.getTaskResultFuture().whenComplete((result, error) -> {
            if (error != null) {
               log.error("Exception occurred while waiting for hbrsrvuw ({}) unregistration.", hbrsrvuw.getVmMoId(), error);
            } else {
               log.debug("Successfully unregistered hbrsrvuw '{}',", result);
               hostsRemoved.remove(hbrsrvuw.getHostId());
            }
         });
      }
   }

   @Transactional(readOnly = true)
   Collection<HbrServerEntity> syncRemovedHostsAndGetHbrsrvuwsToUnconfigure() {
      log.debug("Checking hbrsrvuws that can be unconfigured.");
      // set() returns a fresh copy, so adding the disallowed hosts to it leaves both DelaySets
      // unchanged.
      Set<String> removedHostsIds = hostsRemoved.set();
      removedHostsIds.addAll(hostsDisallowed.set());
      if (removedHostsIds.isEmpty()) {
         log.debug("Removed hosts set is empty.");
         return Collections.emptyList();
      }
      // toMap throws IllegalStateException if two records share a host id.
      List<HbrServerEntity> removedHbrEntities = hbrServerRepository.findHbrsrvuwByHostId(removedHostsIds);
      Map<String, HbrServerEntity> removedHostIdHbrMap = removedHbrEntities.stream()
                                                                           .collect(Collectors.toMap(HbrServerEntity::getHostId, Function.identity()));
      Set<String> removedHostIdHbrKeySet = removedHostIdHbrMap.keySet();
      // From here removedHostsIds holds only host ids without an hbrsrvuw record. They are dropped
      // from both sets, since there is nothing to unconfigure for them.
      removedHostsIds.removeAll(removedHostIdHbrKeySet);
      hostsRemoved.removeAll(removedHostsIds);
      hostsDisallowed.removeAll(removedHostsIds);

      Set<java.util.UUID> hbrUuids = removedHostIdHbrMap.values().stream().map(ManagedObjectServerEntity::getUuid).collect(Collectors.toSet());
      List<SecondaryGroupEntity> scaleOutGroups = secondaryGroupRepository.findScaleOutGroupsByHbrsrvuws(hbrUuids);

      // removedHostIdHbrKeySet is a view of the map, so removing hosts whose servers still hold
      // scale-out groups also drops their entries from result. Those hosts stay in the sets and
      // are checked again on a later pass.
      removedHostIdHbrKeySet.removeAll(scaleOutGroups.stream().map(group -> group.getHbrServer().getHostId()).collect(Collectors.toSet()));

      // result is a live view of the map's values after the removals above.
      Collection<HbrServerEntity> result = removedHostIdHbrMap.values();

      if (result.isEmpty()) {
         log.debug("No hbrsrvuws to unconfigure.");
      } else {
         log.debug("hbrsrvuws should be unconfigured for the following hosts: {}",
                   result.stream().map(HbrServerEntity::getHostId).collect(Collectors.joining(", ")));
      }

      return result;
   }

   @Transactional
	List<HbrServerEntity> syncHbrsrvuwsDecommisionState(Set<String> hostsInMaintenanceIdSet
      , Set<String> disconnectedHbrsrvuwsUuidSet, Set<String> removedHosts , Set<String> disallowedHosts) {
		// A read-write transaction, because the auto-decommission flag is changed on the loaded
		// records.
		List<HbrServerEntity> all = hbrServerRepository.list();
		List<HbrServerEntity> result = new ArrayList<>();

		int maintenanceCount = 0;
		int disconnectedCount = 0;
		int removedCount = 0;
		int userDecommissionedCount = 0;
		int disallowedCount = 0;
		int total = 0;

		StringBuilder maintenanceStr = new StringBuilder("in-maintenance hbrsrvuws: ");
		StringBuilder disconnectedStr = new StringBuilder("disconnected hbrsrvuws: ");
		StringBuilder removedStr = new StringBuilder("removed hbrsrvuws: ");
		StringBuilder userDecommissionedStr = new StringBuilder("user decommissioned: ");
		StringBuilder disallowedStr = new StringBuilder("disallowed hbrsrvuws: ");

		for (HbrServerEntity entity : all) {
			// Only host-based servers take part; others are neither counted nor returned.
			if (!entity.isHostBased()) {
				continue;
			}

			total++;

			String uuid = entity.getUuid().toString();
			boolean maintenance = hostsInMaintenanceIdSet.contains(entity.getHostId());
			boolean disconnected = disconnectedHbrsrvuwsUuidSet.contains(uuid);
			boolean removed = removedHosts.contains(entity.getHostId());
			boolean disallowed = disallowedHosts.contains(entity.getHostId());

			if (maintenance) {
				maintenanceCount++;
				maintenanceStr.append(entity.getHbrServerName()).append('(').append(uuid).append("), ");
			}
			if (disconnected) {
				disconnectedCount++;
				disconnectedStr.append(entity.getHbrServerName()).append('(').append(uuid).append("), ");
			}
			if (removed) {
				removedCount++;
				removedStr.append(entity.getHbrServerName()).append('(').append(uuid).append("), ");
			}
			if (disallowed) {
				disallowedCount++;
				disallowedStr.append(entity.getHbrServerName()).append('(').append(uuid).append("), ");
			}

			// decommission if disconnected, in maintenance, host to be removed or host disallowed
			if (disconnected || maintenance || removed || disallowed) {
				if (!entity.isAutoDecommissioned()) {
					log.debug("add decommission tag to {} hbrsrvuw {}({})", maintenance ? "in-maintenance"
																					: disconnected ? "disconnected" : removed ? "removed": "" ,
							 entity.getHbrServerName(), uuid);
					entity.setAutoDecommission(true);
					if (disallowed) {
						scaleOutDisallowedIssuesManager.onAutoDecommissionDisallowedHbrsrvuw(entity);
					}
				}
			} else { // connected, not in maintenance
				// A server that no longer meets any condition loses the flag, and the issues
				// manager is told once, on that transition.
				if (entity.isAutoDecommissioned()) {
		            log.debug("remove decommission tag from hbrsrvuw {}({})", entity.getHbrServerName(), uuid);
		            entity.setAutoDecommission(false);
					scaleOutDisallowedIssuesManager.onAutoUnDecommissionHbrsrvuw(entity);
				}

				// Servers that still report decommissioned after the auto flag is cleared are
				// counted as user decommissioned and left out of the healthy list.
				if (!entity.isDecommissioned()) {
					result.add(entity);
				} else {
					userDecommissionedCount++;
					userDecommissionedStr.append(entity.getHbrServerName()).append('(').append(uuid).append("), ");
				}
			}
		}

      log.debug("{} {}", maintenanceCount, maintenanceStr);
      log.debug("{} {}", disconnectedCount, disconnectedStr);
      log.debug("{} {}", removedCount, removedStr);
      log.debug("{} {}", userDecommissionedCount, userDecommissionedStr);
      log.debug("{} {}", disallowedCount, disallowedStr);
      log.debug("{} of {} healthy hbrsrvuws", result.size(), total);

      return result;
   }

   @Transactional(readOnly = true)
   List<SecondaryGroupEntity> fetchScaleOutReplications() {
      List<SecondaryGroupEntity> result = new ArrayList<>();

      List<SecondaryGroupEntity> replications = secondaryGroupRepository.list();

      for (SecondaryGroupEntity replication : replications) {
         // Only scale-out groups that are not committed and have finished initial configuration
         // are checked.
         if (!replication.isScaleOut() || replication.isCommitted() || !replication.isInitiallyConfigured()) {
            continue;
         }
         HbrServerEntity hbrEntity = replication.getHbrServer();
         if (hbrEntity != null) {
            // The results are discarded. These calls load the server tags and target datastores
            // while the read-only transaction is open, so they can be read after it.
            hbrEntity.getServerTags();
         }
         replication.getTargetDatastores();
         result.add(replication);
      }

      return result;
   }

   int checkReplicationsHealth(List<HbrServerEntity> nonDecommissionedHbrServers) {
      // Healthy servers are matched by MO value, not by uuid.
      Set<String> nonDecommissionedHbrServerIds = nonDecommissionedHbrServers.stream().map(entity -> entity.getMoValue()).collect(Collectors.toSet());
      List<SecondaryGroupEntity> replications = fetchScaleOutReplications();
      int totalCount = replications.size();

      log.debug("replications health: checking {} replications...", totalCount);

      int fixableCount = 0;
      int unfixableCount = 0;

      for (SecondaryGroupEntity replication : replications) {
         HbrServerEntity hbrEntity = replication.getHbrServer();
         Set<String> datastores = replication.getTargetDatastores();

         // A replication is healthy only if it has a server, that server is in the healthy list,
         // and checkHbrsrvuwDatastoreAccess accepts its target datastores.
         boolean missingHbr = (hbrEntity == null);
         boolean datastoreAccessOk = missingHbr ? false : hbrService.checkHbrsrvuwDatastoreAccess(hbrEntity, datastores);
         boolean nonDecommissioned = missingHbr ? false : nonDecommissionedHbrServerIds.contains(hbrEntity.getMoValue());
         boolean ok = nonDecommissioned && datastoreAccessOk;

         if (!ok) {
            // Fixable means at least one healthy server is found for the replication's datastores.
            // Unfixable replications are logged but do not trigger a rebalance. Example: with 10
            // replications, 2 unhealthy with a candidate and 1 without, the method returns 2 and
            // logs healthy as 7.
            boolean fixable = (hbrService.findHbrsrvuws(nonDecommissionedHbrServers, datastores).size() > 0);
            String reason = "";
            String hbrServerName = "";
            if (!missingHbr) {
               reason = new StringBuilder(" (")
                     .append(datastoreAccessOk ? "" : "inaccessible datastore(s); ")
                     .append(hbrEntity.isConnected() ? nonDecommissioned ? "" : hbrEntity.isAutoDecommissioned() ? "maintenance" : "user decommissioned" : "disconnected")
                     .append(")").toString();

               hbrServerName = new StringBuilder(" ").append(hbrEntity.getHbrServerName())
                                                          .append("(").append(hbrEntity.getUuid().toString()).append(")").toString();
            }

            log.debug("replication {}({}) with{} hbrsrvuw{} : {}", replication.getMoValue(), replication.getName()
                  , missingHbr ? "out" : hbrEntity.isDecommissioned() ? " bad {}decommissioned" : " bad non-decommissioned", hbrServerName, (fixable ? "fixable" : "unfixable") + reason);

            if (fixable) {
               fixableCount++;
            } else {
               unfixableCount++;
            }
         }
      }

      log.debug("replications health: fixable:{}; unfixable:{}; healthy:{}; total:{}", fixableCount, unfixableCount, (totalCount - fixableCount - unfixableCount), totalCount);

      return fixableCount;
   }

   /**
    * Only sets a flag. If the rebalancer is enabled, the rebalance starts on the next scheduled
    * run that finds none in flight, even when nothing needs fixing.
    */
   public void forceRebalancing() {
      log.debug("forceRebalancing requested");
      this.forceRebalancing.set(true);
   }

   /**
    * Holds keys that become visible only after a fixed delay. Pending keys sit in an
    * insertion-ordered map with their first add time; set() moves those whose delay has passed
    * into readyKeys, which contains() and set() report. All access goes through the read-write
    * lock.
    */
   private static class DelaySet<K> {
      /**
       * putIfAbsent keeps each key's first add time and position, so iteration follows add time
       * and set() can stop at the first key not yet due.
       */
      private final Map<K, Long> map = new LinkedHashMap<>();
      private final Set<K> readyKeys = new HashSet<>();
      private final ReadWriteLock lock = new ReentrantReadWriteLock();
      private final long addDelayMillis;


      private DelaySet(long addDelayMillis) {
         this.addDelayMillis = addDelayMillis;
      }

      /**
       * delay=false bypasses the pending map. A key already pending keeps its original time, so
       * repeated adds do not push it back.
       */
      void add(K key, boolean delay) {
         long time = System.currentTimeMillis();
         lock.writeLock().lock();
         try {
            if (!delay) {
               this.readyKeys.add(key);
               return;
            }
            this.map.putIfAbsent(key, time);
         } finally {
            lock.writeLock().unlock();
         }
      }

      void remove(K key) {
         this.lock.writeLock().lock();
         try {
            this.readyKeys.remove(key);
            this.map.remove(key);
         } finally {
            this.lock.writeLock().unlock();
         }
      }

      void removeAll(Collection<K> keys) {
         this.lock.writeLock().lock();
         try {
            this.map.keySet().removeAll(keys);
            this.readyKeys.removeAll(keys);
         } finally {
            this.lock.writeLock().unlock();
         }
      }

      /**
       * Also reports pending keys, so callers can tell whether a key was added at all, whatever
       * its delay.
       */
      boolean contains(K key) {
         this.lock.readLock().lock();
         boolean result;
         try {
            result = this.readyKeys.contains(key);

            if (!result) {
               result = map.containsKey(key);
            }
         } finally {
            this.lock.readLock().unlock();
         }

         return result;
      }

      /**
       * Takes the write lock because it promotes due entries. Example with a 60 s delay: for keys
       * added at t=0 and t=30 s, a call at t=70 s promotes the first and stops at the second,
       * which is due at t=90 s.
       */
      Set<K> set() {
         long time = System.currentTimeMillis();

         lock.writeLock().lock();
         try {
               Iterator<Map.Entry<K, Long>> i = map.entrySet().iterator();
               while (i.hasNext()) {
                  Map.Entry<K, Long> entry =i.next();
                  Long addedTime = entry.getValue();
                  if (time < addedTime + addDelayMillis) {
                     break;
                  }
                  K key = entry.getKey();
                  readyKeys.add(key);
                  i.remove();
               }
            // Returns a copy, so callers may change it freely and do not see later changes.
            return new HashSet<>(readyKeys);
         } finally {
            lock.writeLock().unlock();
         }
      }

   }
}
