/*
 * Keeps a peer's group-to-server mappings in line with a locally held desired state. It compares
 * desiredState with remoteState, the last known peer content, and sends batched add and delete
 * requests through the gateway. All state lives on one scheduled worker thread: public calls and
 * remote completion callbacks are queued onto it through serialExec, so no locks are needed. A
 * full refresh (pendingGet) fetches the peer's mappings and reloads the desired state from the
 * supplier. Delayed syncs are coalesced through resumeTimestamp. initiallySyncServerMappings must
 * run first, because it provides the supplier that every refresh reads.
 */
package com.vmware.hms.net;

import com.vmware.hms.util.HmsThreadFactory;
import com.vmware.hms.util.Log4jThreadConfigurator;
import com.vmware.hms.util.executor.LoggerOpIdConfigurator;
import com.vmware.hms.vmomifacade.GroupServerMappingSpecUtil;
import com.vmware.jvsl.executors.CallableWrapper;
import com.vmware.jvsl.executors.RunnableWrapper;
import com.vmware.jvsl.executors.WrappingScheduledExecutorService;
import com.vmware.jvsl.sessions.net.impl.TlsPreservingWrapper;
import com.vmware.jvsl.util.DiagnosticContext;
import com.vmware.vim.binding.hbr.replica.GroupServerMappingSpec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HbrBrokerMappingsSynchronizer {

   private static final Logger LOG =
         LoggerFactory.getLogger(HbrBrokerMappingsSynchronizer.class);

   /** max number of mappings per ADD/DEL remote operation */
   private static final int MAX_REPLICATIONS_PER_OP = 1000;

   /** retry sync delay in millis */
   private static final long SYNC_RETRY_DELAY_MILLIS = 10 * 1000;

   /** standard sync delay in millis */
   private static final long SYNC_DELAY_MILLIS = 1000;

   /**
    * A single worker thread, so commands never overlap and the fields below are only touched from
    * it.
    */
   private final ScheduledExecutorService executor =
         new WrappingScheduledExecutorService(
               Executors.newSingleThreadScheduledExecutor(new HmsThreadFactory()
                     .newFactory(
                           HbrBrokerMappingsSynchronizer.class.getSimpleName())),
               new RunnableWrapper[] { new LoggerOpIdConfigurator(new Log4jThreadConfigurator()),
                     new TlsPreservingWrapper() },
               new CallableWrapper[] {});

   private final UUID brokerUuid;
   private final HbrBrokerServer.HbrBrokerMappingsGateway hbrBrokerMappingsGateway;

   /**
    * Keyed by group id; this is what the peer should end up holding.
    */
   private final Map<String, GroupServerMappingSpec> desiredState = new HashMap<>();
   /**
    * Updated per id when an add or delete succeeds, and replaced entirely when a get returns.
    */
   private final Map<String, GroupServerMappingSpec> remoteState = new HashMap<>();

   /**
    * Ids with a request in flight. An id in either set is skipped by later diffs until its
    * completion releases it, so two operations never overlap on one id.
    */
   private final Set<String> ongoingAddSet = new HashSet<>();
   private final Set<String> ongoingDelSet = new HashSet<>();
   /**
    * ongoingGet is true while a get is in flight; pendingGet asks the next eligible sync to start
    * one.
    */
   private boolean ongoingGet = false;
   private boolean pendingGet = false;

   private Supplier<GroupServerMappingSpec[]> desiredStateSupplier;

   /**
    * Non-null while a delayed sync is scheduled; further schedule requests are dropped until that
    * sync runs.
    */
   private Long resumeTimestamp = null;
   private long iteration = 0;
   private long remoteOpCounter = 0;

   /**
    * Reused batch buffers, cleared after each send.
    */
   private final List<GroupServerMappingSpec> tempAddOpList = new ArrayList<>();
   private final List<String> tempDelOpList = new ArrayList<>();

   public HbrBrokerMappingsSynchronizer(final UUID brokerUuid,
         final HbrBrokerServer.HbrBrokerMappingsGateway hbrBrokerMappingsGateway) {
      this.brokerUuid = brokerUuid;
      this.hbrBrokerMappingsGateway = hbrBrokerMappingsGateway;
   }

   /**
    * Only logs; the executor already runs from construction.
    */
   public void start() {
      LOG.debug("{} start", this.brokerUuid);
   }

   public void stop() {
      LOG.debug("{} stop", this.brokerUuid);
      this.executor.shutdownNow();
   }

   /**
    * Executes a synchronous command in the {@link #executor} thread.
    *
    * @param command
    *           the command to run synchronously with other executor commands
    */
   private void serialExec(final Runnable command) {
      // The returned Future is never read, so runCommand must catch and log failures itself.
      this.executor.submit(()->runCommand(command));
   }

   /**
    * Schedules a synchronous command to run after the specified delay.
    *
    * @param command
    *           the command to run synchronously with other executor commands
    * @param delay
    *           the delay
    * @param unit
    *           the time unit of the delay parameter
    */
   private void serialExec(final Runnable command, final long delay, final TimeUnit unit) {
      this.executor.schedule(()->runCommand(command), delay, unit);
   }

   /**
    * Wraps a runnable with diagnostic data and logging
    */
   private void runCommand(final Runnable command) {
      DiagnosticContext.getDiagnosticContext().setupNdc(
            new StringBuilder("HbrBrokerMappingsSync#").append(++this.iteration).toString());
      try {
         /* run the synchronous command */
         command.run();
      } catch (final Throwable t) {
         LOG.error("runCommand FAILED", t);
      } finally {
         DiagnosticContext.getDiagnosticContext().releaseNdc();
      }
   }

   /**
    * Schedules a sync operation to run in {@link #executor}, after the provided
    * delay.
    *
    * @param delayMillis
    *           the amount of time in milliseconds
    * @param logPrefix
    *           log prefix to use with generated messages
    */
   private void scheduleDelayedSync(final long delayMillis, final String logPrefix) {
      // The first scheduled delay wins. For example, if a 10 s retry is pending, a later 1 s
      // scheduleSync is skipped and the sync waits the full 10 s.
      if (this.resumeTimestamp != null) {
         LOG.debug("{} SKIPPED", logPrefix);
         return;
      }

      LOG.debug("{} in {} ms", logPrefix, delayMillis);
      // Set before scheduling so that sync() can tell a delayed run is still pending.
      this.resumeTimestamp = System.currentTimeMillis() + delayMillis;
      serialExec(()->{
         this.resumeTimestamp = null;
         sync();
      }, delayMillis, TimeUnit.MILLISECONDS);
   }

   /**
    * Schedules a {@link #sync()} operation to run in 1 second.
    */
   private void scheduleSync() {
      scheduleDelayedSync(SYNC_DELAY_MILLIS, "scheduleSync");
   }

   /**
    * Schedules a {@link #sync()} operation to run in 10 seconds.
    */
   private void scheduleSyncRetry() {
      scheduleDelayedSync(SYNC_RETRY_DELAY_MILLIS, "scheduleSyncRetry");
   }

   /**
    * Synchronizes Replication Engine's broker cached group to server mappings
    * with the desired state.
    */
   @SuppressWarnings("unused")
   private void sync() {
      // sync() is also called directly. If the scheduled run is still more than 1 ms away, this
      // call returns and leaves the work to that run. Otherwise it clears the mark so that new
      // schedules are accepted again.
      if (this.resumeTimestamp != null) {
         long t = this.resumeTimestamp - System.currentTimeMillis();
         if (t > 1) {
            LOG.debug("sync...PAUSED (will be resumed in {} ms)", t);
            return;
         }
         this.resumeTimestamp = null;
      }

      // The get completion calls sync() itself, so nothing is lost by skipping here.
      if (this.ongoingGet) {
         LOG.debug("sync... SKIPPED (ongoing get)");
         return;
      }

      final boolean ongoingAddOrDel =
            !(this.ongoingAddSet.isEmpty() && this.ongoingDelSet.isEmpty());
      // A pending get waits for in-flight adds and deletes to finish, so the peer snapshot
      // reflects them. Their completions schedule the sync that starts the get.
      if (ongoingAddOrDel && this.pendingGet) {
         LOG.debug("sync... SKIPPED (pending get with {} ongoing add and {} ongoing del operations)",
               this.ongoingAddSet.size(),
               this.ongoingDelSet.size());
         return;
      }

      LOG.debug("sync...");

      // A full refresh takes priority over diffing. ongoingGet is set before the call so that
      // overlapping syncs skip.
      if (this.pendingGet) {
         this.pendingGet = false;
         this.ongoingGet = true;
         invokeRemoteGetOperation();
      } else {
         generateAddDelRemoteOperations();
      }

      LOG.debug("sync...OK");
   }

   /**
    * Requests RE broker to update mappings with the supplied replications. If
    * an error occurs, we schedule a retry.
    *
    * @param specs
    *           the mappings to update
    */
   @SuppressWarnings("unused")
   private void invokeRemoteAddOperation(final GroupServerMappingSpec[] specs) {
      this.remoteOpCounter++;
      // The counter numbers each request, e.g. "invokeRemoteAddOperation#4 (1000 mappings)...".
      // The completion handler appends OK or FAILURE to this string.
      final String log = new StringBuilder(
            "invokeRemoteAddOperation#").append(this.remoteOpCounter)
            .append(" (")
            .append(specs.length)
            .append(" mappings)...")
            .toString();
      LOG.debug(log);

      this.hbrBrokerMappingsGateway.addServerMappings(specs)
            .whenComplete((unused, err) -> onRemoteAddOperationComplete(specs, err, log));
   }

   /**
    * Requests RE broker to delete mappings for the specified replication IDs.
    * If an error occurs, we schedule a retry.
    *
    * @param replicationIds
    *           the replication IDs to delete
    */
   @SuppressWarnings("unused")
   private void invokeRemoteDelOperation(final String[] replicationIds) {
      this.remoteOpCounter++;
      final String log = new StringBuilder(
            "invokeRemoteDelOperation#").append(this.remoteOpCounter)
            .append(" (")
            .append(replicationIds.length)
            .append(" mappings)...")
            .toString();
      LOG.debug(log);

      this.hbrBrokerMappingsGateway.deleteServerMappings(replicationIds)
            .whenComplete((unused, err) -> onRemoteDelOperationComplete(replicationIds, err, log));
   }

   /**
    * Requests the RE broker to report the replications he is mapping. If an
    * error occurs, we schedule a retry.
    */
   @SuppressWarnings("unused")
   private void invokeRemoteGetOperation() {
      this.remoteOpCounter++;
      final String log = new StringBuilder(
            "invokeRemoteGetOperation#").append(this.remoteOpCounter).append(" ...").toString();
      LOG.debug(log);

      this.hbrBrokerMappingsGateway.getServerMappings()
            .whenComplete((remoteSpecs, err) -> onRemoteGetOperationComplete(remoteSpecs, err, log));
   }

   /**
    * Called when the peer has processed a add replications operation.
    *
    * @param addOpSpecs
    *           the mappings that were updated
    * @param err
    *           the error if operation was not successful or null
    * @param logPrefix
    *           the prefix to use for log messages
    */
   @SuppressWarnings("unused")
   private void onRemoteAddOperationComplete(final GroupServerMappingSpec[] addOpSpecs,
         final Throwable err,
         final String logPrefix) {
      serialExec(()->{
         // Ids are released whether or not the call succeeded. On failure remoteState keeps its
         // old entry, so the next diff sends these specs again.
         for (final GroupServerMappingSpec spec : addOpSpecs) {
            this.ongoingAddSet.remove(spec.getGroupId());

            if (err == null) {
               this.remoteState.put(spec.getGroupId(), spec);
            }
         }

         if (err == null) {
            LOG.debug("{}OK; remote state updated", logPrefix);
            // Success re-checks after 1 s; failure backs off for 10 s.
            scheduleSync();
         } else {
            LOG.error("{}FAILURE", logPrefix, err);
            scheduleSyncRetry();
         }
      });
   }

   /**
    * Called when the peer has processed a delete operation.
    *
    * @param delOpReplicationIds
    *           the replication IDs for which mappings should be removed
    * @param err
    *           the error if operation was not successful or null
    * @param logPrefix
    *           the prefix to use for log messages
    */
   @SuppressWarnings("unused")
   private void onRemoteDelOperationComplete(final String[] delOpReplicationIds,
         final Throwable err,
         final String logPrefix) {
      serialExec(()->{
         for (final String id : delOpReplicationIds) {
            // On failure the id stays in remoteState, so it is deleted again if it is still not
            // desired.
            this.ongoingDelSet.remove(id);

            if (err == null) {
               this.remoteState.remove(id);
            }
         }

         if (err == null) {
            LOG.debug("{}OK; remote state updated", logPrefix);
            scheduleSync();
         } else {
            LOG.error("{}FAILURE", logPrefix, err);
            scheduleSyncRetry();
         }
      });
   }

   /**
    * Called after a remote get operation is completed.
    *
    * @param remoteSpecs
    *           the response containing replications being processed by the peer
    * @param err
    *           the error if the request was not processed successfully or null
    * @param logPrefix
    *           the prefix to use for log messages
    */
   @SuppressWarnings("unused")
   private void onRemoteGetOperationComplete(final GroupServerMappingSpec[] remoteSpecs,
         final Throwable err,
         final String logPrefix) {
      serialExec(()->{
         // Cleared first, so a later sync may start a new get.
         this.ongoingGet = false;
         if (err != null) {
            LOG.error("{}FAILURE", logPrefix, err);
            // Re-requesting the get makes the retry refresh fully instead of diffing stale state.
            requestGetOperation();
            scheduleSyncRetry();
            return;
         }

         LOG.debug("{}OK : {} mappings received", logPrefix, remoteSpecs.length);

         /* Update the remote state */
         this.remoteState.clear();
         for (final GroupServerMappingSpec spec : remoteSpecs) {
            this.remoteState.put(spec.getGroupId(), spec);
         }

         /* Reload the desired state */
         LOG.debug("{} reload desiredState...", logPrefix);
         GroupServerMappingSpec[] specs = null;
         try {
            // The supplier is always set at this point: pendingGet is first raised by
            // initiallySyncServerMappings after it assigns the supplier, and later only by a
            // failed refresh.
            specs = this.desiredStateSupplier.get();
         } catch (final Throwable t) {
            LOG.debug("{} reload desiredState...FAILED", logPrefix, t);
            // remoteState is already refreshed at this point, but desiredState keeps its old
            // content until a retried get succeeds.
            requestGetOperation();
            scheduleSyncRetry();
            return;
         }
         this.desiredState.clear();
         // A null result counts as an empty desired state, so the next diff deletes every remote
         // mapping.
         if (specs != null) {
            for (final GroupServerMappingSpec spec : specs) {
               this.desiredState.put(spec.getGroupId(), spec);
            }
         }
         LOG.debug("{} reload desiredState...OK ({} mappings)",
               logPrefix,
               (specs != null ? specs.length : 0));

         // pendingGet is normally false now, so this diffs at once, unless a delayed sync is still
         // pending.
         sync();
      });
   }

   private void requestGetOperation() {
      this.pendingGet = true;
   }

   private void generateAddDelRemoteOperations() {
      // Starts with every remote id. Each desired id is removed, so what remains exists only on
      // the peer and gets deleted.
      final Set<String> forDelete = new HashSet<>(this.remoteState.keySet());

      this.desiredState.forEach((id, desiredSpec)->{
         final GroupServerMappingSpec remoteSpec = this.remoteState.get(id);

         // For example, desired {a, b} and remote {b', c}, with b' unequal to b, sends adds for a
         // and b and a delete for c.
         if (remoteSpec == null || !GroupServerMappingSpecUtil.equal(desiredSpec, remoteSpec)) {
            generateRemoteAddOperation(desiredSpec);
         }

         forDelete.remove(id);
      });

      // Adds are sent before deletes, and the last partial add batch is sent here.
      flushRemoteAddOperations();

      generateRemoteDelOperations(forDelete);
   }

   private void generateRemoteAddOperation(final GroupServerMappingSpec spec) {
      final String id = spec.getGroupId();

      if (this.ongoingAddSet.contains(id)) {
         return;
      }
      // An id whose delete is still in flight is not re-added now; when the delete completes, the
      // scheduled sync re-diffs and adds it.
      if (this.ongoingDelSet.contains(id)) {
         return;
      }

      this.ongoingAddSet.add(id);
      this.tempAddOpList.add(spec);
      // For example, 2500 adds go out as 1000 and 1000 here, and the remaining 500 go out at the
      // final flush.
      if (this.tempAddOpList.size() == MAX_REPLICATIONS_PER_OP) {
         flushRemoteAddOperations();
      }
   }

   private void flushRemoteAddOperations() {
      if (this.tempAddOpList.isEmpty()) {
         return;
      }

      // The array is a copy, so clearing the buffer does not affect the request just sent.
      invokeRemoteAddOperation(this.tempAddOpList
            .toArray(new GroupServerMappingSpec[this.tempAddOpList.size()]));
      this.tempAddOpList.clear();
   }

   private void generateRemoteDelOperations(final Set<String> replicationIds) {
      if (replicationIds.isEmpty()) {
         return;
      }

      int count = 0;
      for (final String replicationId : replicationIds) {
         // Ids already being added or deleted are left for a later diff.
         if (this.ongoingAddSet.contains(replicationId) || this.ongoingDelSet.contains(replicationId)) {
            continue;
         }

         this.ongoingDelSet.add(replicationId);

         this.tempDelOpList.add(replicationId);
         // count always equals tempDelOpList's size: it resets with each clear, so the arrays fit
         // exactly.
         if (++count == MAX_REPLICATIONS_PER_OP) {
            invokeRemoteDelOperation(this.tempDelOpList.toArray(new String[count]));
            count = 0;
            this.tempDelOpList.clear();
         }
      }

      if (!this.tempDelOpList.isEmpty()) {
         invokeRemoteDelOperation(this.tempDelOpList.toArray(new String[count]));
         this.tempDelOpList.clear();
      }
   }

   /**
    * Sets the desired state supplier and requests a full state sync with the
    * peer. Mappings are added and deleted {@link #MAX_REPLICATIONS_PER_OP} at
    * a time, as needed.
    *
    * @param desiredStateSupplier
    *           the supplier for the desired state of the replication server
    *           mappings
    */
   public void initiallySyncServerMappings(final Supplier<GroupServerMappingSpec[]> desiredStateSupplier) {
      serialExec(()->{
         LOG.debug("API::initiallySyncServerMappings");
         // The get is requested before sync() runs, so this sync does a full refresh instead of a
         // diff.
         requestGetOperation();
         this.desiredStateSupplier = desiredStateSupplier;
         sync();
      });
   }

   /**
    * Incrementally updates the desired state with the supplied mapping spec and
    * synchronizes with the peer.
    *
    * @param specs
    *           the mappings to update
    */
   public void addServerMappings(final GroupServerMappingSpec... specs) {
      // Null or empty input is rejected on the caller's thread, and nothing is queued.
      if (specs == null || specs.length == 0) {
         LOG.debug("API::addServerMappings...SKIPPED (empty)");
         return;
      }
      serialExec(()-> {
         LOG.debug("API::addServerMappings...");
         for (final GroupServerMappingSpec spec : specs) {
            // Replaces any spec with the same group id. The log label is "new", "same" or "update"
            // depending on the previous value.
            final GroupServerMappingSpec prev =
                  this.desiredState.put(spec.getGroupId(), spec);
            LOG.debug("API::addServerMappings-{}: {}",
                  (prev == null ? "new" : prev.equals(spec) ? "same" : "update"),
                  spec);
         }
         // Scheduling instead of syncing directly lets a burst of calls share one sync, at most 1
         // s later or at a pending retry's time.
         scheduleSync();
         LOG.debug("API::addServerMappings...OK ({} mappings)", specs.length);
      });
   }

   /**
    * Incrementally updates the desired state with the supplied replication IDs
    * and synchronizes with the peer.
    *
    * @param replicationIds
    *           the replication IDs for which mappings should be removed
    */
   public void deleteServerMappings(final String... replicationIds) {
      if (replicationIds == null || replicationIds.length == 0) {
         LOG.debug("API::deleteServerMappings...SKIPPED");
         return;
      }
      serialExec(()-> {
         LOG.debug("API::deleteServerMappings...");
         for (final String replicationId : replicationIds) {
            // Only desired state changes here. The peer delete follows when the diff finds the id
            // in remoteState. Unknown ids are ignored.
            this.desiredState.remove(replicationId);
         }
         scheduleSync();
         LOG.debug("API::deleteServerMappings...OK; deleted {} mappings: {}",
               replicationIds.length, Arrays.toString(replicationIds));
      });
   }
}
