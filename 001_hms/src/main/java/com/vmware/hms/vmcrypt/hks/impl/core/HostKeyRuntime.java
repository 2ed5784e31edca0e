/*
 * Keeps an in-memory model of hosts, datastores, their mounts and the disk keys on each datastore,
 * and turns every change into key add or remove work that HostKeySync sends to hosts. Each public
 * entry point queues a command through the SingleThreadExecutor, so the maps, hostsForUpdate,
 * opTrackers and currentOpTracker are touched only inside those commands; the constructor's
 * initial load is the one exception. A command first changes Datastore and Host objects, then
 * calls sync() to flush every host in hostsForUpdate, and finally traces the model with dump().
 * addKeys also registers an AddOpTracker holding the caller's future, and mount and unmount events
 * are forwarded to the trackers still pending.
 */
package com.vmware.hms.vmcrypt.hks.impl.core;

import com.vmware.hms.db.entities.KeyProviderType;
import com.vmware.hms.vmcrypt.hks.HostKeyEntity;
import com.vmware.hms.vmcrypt.hks.HostKeyService;
import com.vmware.hms.vmcrypt.hks.impl.core.sync.HostKeySync;
import com.vmware.hms.vmcrypt.hks.impl.issue.NkpIssueService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A hosts keys state machine
 */
public class HostKeyRuntime implements HostKeyRuntimeBase {
   final static Logger LOG = LoggerFactory.getLogger(HostKeyRuntime.class);
   /**
    * For dump() only
    */
   public static final Logger TRACE_LOG = LoggerFactory.getLogger("HKS");

   /**
    * Keyed by host id and by datastore id; entries are created lazily by getHost and getDatastore
    * with create=true, hosts leave only through onHostRemovedInternal, and datastores are never
    * removed by this class.
    */
   private final Map<String, Host> hosts = new HashMap<>();
   private final Map<String, Datastore> datastores = new HashMap<>();

   // few transient Runtime states:

   /**
    * All hosts which should be synced.
    */
   final Set<Host> hostsForUpdate = new HashSet<>();

   /**
    * All currently ongoing AddKeys operations.
    */
   final Map<AddOpTracker, Boolean> opTrackers = new IdentityHashMap<>();

   /**
    * Current active op. Which is set only for the duration of the public addKeys call.
    */
   AddOpTracker currentOpTracker;


   /**
    * All state changes go through exec(); per the constructor contract every command runs on one
    * thread, which is what lets the plain HashMap and HashSet fields go without locking.
    */
   final SingleThreadExecutor executor;

   /**
    * Upper bound in seconds that addKeysAndWait blocks on the returned future.
    */
   private final long defaultTimeoutSeconds;

   final HostKeySync sync;
   final NkpIssueService nkpIssueService;
   final Scheduler scheduler;

   /**
    * Constructor
    * @param singleThreadExecutor An executor which exec() guarantees that all command are executed by single thread
    * @param scheduler A scheduler to schedule host updates
    * @param hostGateway A host gateway to read/write the host
    * @param repository A repository to read/write the DB
    * @param nkpIssueService The NKP issue service
    * @param currentMounts The current state of host-datastore mounts
    * @param hostRetryUpdateMillis The delay between retry if an addKey/removeKey operation failed
    * @param defaultTimeoutSeconds The default timeout for addKeysAndWait() operation
    * @param syncDelayMillis The sync delay passed to the host key sync
    */
   public HostKeyRuntime(SingleThreadExecutor singleThreadExecutor,
                         Scheduler scheduler,
                         HostGateway hostGateway,
                         Repository repository,
                         NkpIssueService nkpIssueService,
                         List<HostDatastoreMount> currentMounts,
                         long hostRetryUpdateMillis,
                         long defaultTimeoutSeconds,
                         long syncDelayMillis) {
      this.executor = singleThreadExecutor;
      this.scheduler = scheduler;
      this.nkpIssueService = nkpIssueService;
      this.defaultTimeoutSeconds = defaultTimeoutSeconds;
      // The sync helper receives this runtime before the constructor has finished, and shares the
      // scheduler and the retry and delay settings.
      this.sync = new HostKeySync(repository, hostGateway, scheduler, hostRetryUpdateMillis, syncDelayMillis, this);

      LOG.info("hostRetryUpdateMillis: " + hostRetryUpdateMillis);
      LOG.info("defaultTimeoutSeconds: " + defaultTimeoutSeconds);
      LOG.info("syncDelayMillis: " + syncDelayMillis);

      // The initial load runs right here on the constructing thread, not through the executor,
      // with op number 0, so the thread is named hks#0 while it runs.
      RunnableWrapper.runCommand(() -> {
         init(currentMounts, repository);
      }, 0);
   }

   /**
    * Fill runtime cache with current state
    */
   private void init(List<HostDatastoreMount> currentMounts, Repository repository) {
      // A null mount list is treated as empty; each mount creates its datastore and host entries
      // on demand.
      if(currentMounts != null) {
         currentMounts.forEach(m -> {
            Datastore ds = getDatastore(m.datastoreId, true);
            Host host = getHost(m.hostId, true);
            ds.onHostDatastoreMount(host);
            LOG.debug("mount datastore[" + m.datastoreId + "] " + "on host[" + m.hostId + "]");
         });
      }

      LOG.info((currentMounts != null ? currentMounts.size() : 0) + " HostDatastoreMount(s) loaded");

      int disks = 0;
      // Disk keys are added only after all mounts are in place, through the same path addKeys uses
      // but with no AddOpTracker set.
      for (DiskKeySpec diskKeySpec : repository.listSecondaryDiskEntitiesSpecs()) {
         LOG.debug("addKey(" + diskKeySpec + ")");
         addKeysInternal(diskKeySpec);
         ++disks;
      }

      LOG.info(disks + " disk(s) loaded");

      int cleaned = 0, pending = 0;
      List<HostKeyEntity> hostKeyEntities = repository.listHostKeyEntities();
      LOG.info(hostKeyEntities.size() + " HostKey(s) loaded");

      List<HostKeyEntity> forRemoval = new ArrayList<>();
      // Persisted host-key rows are reconciled against the model just built: a row whose host is
      // unknown, or whose key that host does not hold, is queued for removal; an addOk row whose
      // key is still queued for add on a host awaiting sync is marked complete and dequeued, so it
      // is not sent again; rows that are not addOk are only counted as pending.
      for (HostKeyEntity h : hostKeyEntities) {
         Host host = getHost(h.getHostId(), false);
         if(host == null) {
            forRemoval.add(h);
            continue;
         }

         KeySpec keySpec = new KeySpec(h.getKeyId(), h.getKeyProviderId(), KeyProviderType.vCenter);
         Host.HostKey hostKey = host.keys.get(keySpec);
         if(hostKey == null) {
            forRemoval.add(h);
            continue;
         }

         if(h.isAddOk()) {
            if(hostsForUpdate.contains(host) && host.keysForAdd.contains(keySpec)) {
               hostKey.onAddComplete(true);
               host.keysForAdd.remove(keySpec);
               ++cleaned;
            }
         } else {
            ++pending;
         }
      }

      LOG.info(cleaned + " HostKey(s) addKey requests cleaned");
      LOG.info(pending + " HostKey(s) addKey requests pending");

      // Hosts missing from the model are created here, and a placeholder key is inserted first so
      // removeKey has an entry to act on.
      for (HostKeyEntity h : forRemoval) {
         Host host = getHost(h.getHostId(), true);
         KeySpec keySpec = new KeySpec(h.getKeyId(), h.getKeyProviderId(), KeyProviderType.vCenter);
         host.addFakeKeyForRemoval(keySpec);
         host.removeKey(keySpec, 1);
      }

      LOG.info(forRemoval.size() + " HostKey(s) removeKey requests generated");

      // Flushes every host collected during loading, then traces the full state including mounts.
      sync();
      dump(true);
   }

   /**
    * Returns the existing datastore, creates and registers one when create is true, and returns
    * null for an unknown id otherwise.
    */
   Datastore getDatastore(String id, boolean create) {
      Datastore datastore = datastores.get(id);
      if(datastore == null && create) {
         datastore = new Datastore(id, this);
         datastores.put(id, datastore);
      }

      return datastore;
   }

   /**
    * Same lazy lookup as getDatastore, for hosts.
    */
   private Host getHost(String hostId, boolean create) {
      Host host = hosts.get(hostId);
      if(host == null && create) {
         host = new Host(hostId, this);
         hosts.put(hostId, host);
      }

      return host;
   }

   public void onRequestCompleted(boolean isAddRequest, final String hostId, final OpResult[] results,
         final String opId, boolean hostGone) {
      // The callback may arrive on any thread, so its handling is queued onto the executor;
      // hostGone short-circuits into removing the host without reading the results.
      executor.exec(() -> {
         if(hostGone) {
            LOG.debug("onRequestCompleted #" + opId + "-> host [" + hostId + "] is GONE");
            onHostRemovedInternal(hostId);
            return;
         }

         // A host removed in the meantime makes the results stale, so they are dropped.
         Host host = getHost(hostId, false);
         if(host == null) {
            LOG.debug("onRequestCompleted #" + opId + "-> ignore : host [" + hostId + "] not found");
            return;
         }

         LOG.debug("onRequestCompleted #" + opId + " " + hostId);

         // Results are matched to the host's keys by KeySpec; keys the host no longer holds are
         // skipped.
         for (OpResult result : results) {
            Host.HostKey hostKey = host.keys.get(result.key);
            if(hostKey == null) {
               continue;
            }

            if(isAddRequest) {
               hostKey.onAddComplete(result.success);
            } else {
               hostKey.onRemoveComplete(result.success);
            }
         }

         // The op id of the completed request is passed on to each host's sync.
         sync(opId);
         dump(false);
      });
   }

   /**
    * Sync all pending hosts
    */
   private void sync() {
      sync(null);
   }

   /**
    * Drains hostsForUpdate: each pending host syncs once with the given op id, then the set is
    * cleared so the next command starts empty.
    */
   private void sync(String opId) {
      for (Host host : hostsForUpdate) {
         host.sync(opId);
      }
      hostsForUpdate.clear();
   }

   /**
    * Each disk key goes to its datastore, which is created if it was never seen.
    */
   private void addKeysInternal(DiskKeySpec ... spec) {
      for (DiskKeySpec diskKeySpec : spec) {
         Datastore datastore = getDatastore(diskKeySpec.datastoreId, true);
         datastore.addKey(diskKeySpec.key);
      }
   }

   /**
    * Returns false only when the datastore or host is unknown; a known pair returns true even if
    * they were not mounted, which makes callers sync.
    */
   private boolean onHostDatastoreUnmountInternal(String hostId, String datastoreId) {
      Datastore ds = getDatastore(datastoreId, false);
      if(ds == null) {
         return false;
      }

      Host host = getHost(hostId, false);
      if(host == null) {
         return false;
      }

      if(ds.isMountedOnHost(host)) {
         LOG.debug("API::onHostDatastoreUnmount(" + hostId + "; " + datastoreId + ")");
      }

      ds.onHostDatastoreUnmount(host);

      // Every pending AddOpTracker is told about the unmount, and those returning true stop being
      // tracked.
      opTrackers.keySet().removeIf(op -> op.onHostDatastoreUnmount(hostId, datastoreId));

      return true;
   }

   /**
    * @param hostId Host to mount
    * @param datastoreId Datastore to mount
    * @return true if its host mount state was changed
    */
   private boolean onHostDatastoreMountInternal(String hostId, String datastoreId) {
      // Unlike the unmount path, both the datastore and the host are created when unknown.
      Datastore ds = getDatastore(datastoreId, true);
      Host host = getHost(hostId, true);

      // Already-mounted pairs return false, so callers skip sync.
      if(ds.isMountedOnHost(host)) {
         return false;
      }

      LOG.debug("API::onHostDatastoreMount(" + hostId + "; " + datastoreId + ")");

      // Trackers hear about the mount only when the Datastore reports it as new.
      boolean addedNow = ds.onHostDatastoreMount(host);
      if(addedNow) {
         for (AddOpTracker opTracker : opTrackers.keySet()) {
            opTracker.onHostDatastoreMount(hostId, datastoreId);
         }
      }

      return addedNow;
   }

   /**
    * Returns at once with a future handed to a new AddOpTracker; the work runs later on the
    * executor, and nothing in this class completes the future itself.
    */
   @Override
   public CompletableFuture<Void> addKeys(final DiskKeySpec... spec) {
      final CompletableFuture<Void> future = new CompletableFuture<>();
      executor.exec(() -> {
         LOG.debug("API::addKeys(" + Arrays.toString(spec) + ")");

         try {
            // currentOpTracker is set only while this command runs, and the tracker records the
            // executor's current op id.
            currentOpTracker = new AddOpTracker(spec, future, executor.getCurrentOpId(), this);

            addKeysInternal(spec);

            // A tracker whose setup is not complete is kept in opTrackers so later mount and
            // unmount events reach it.
            if (!currentOpTracker.setupComplete()) {
               opTrackers.put(currentOpTracker, Boolean.TRUE);
            }

            sync();
         } finally {
            // Cleared even if adding keys throws, so the tracker never carries over into the next
            // command.
            currentOpTracker = null;
         }


         dump(false);

      });
      return future;
   }

   @Override
   public void addKeysAndWait(DiskKeySpec... spec) throws InterruptedException, ExecutionException, TimeoutException {
      // Blocks the caller for up to defaultTimeoutSeconds and throws TimeoutException if the
      // future is not done by then.
      addKeys(spec).get(this.defaultTimeoutSeconds, TimeUnit.SECONDS);
   }

   @Override
   public void removeKeys(DiskKeySpec... spec) {
      executor.exec(() -> {
         LOG.debug("API::removeKeys(" + Arrays.toString(spec) + ")");

         for (DiskKeySpec diskKeySpec : spec) {
            // Unknown datastores hold no keys, so they are skipped rather than created.
            Datastore datastore = getDatastore(diskKeySpec.datastoreId, false);
            if(datastore != null) {
               datastore.removeKey(diskKeySpec.key);
            }
         }

         sync();
         dump(false);
      });
   }

   @Override
   public void onHostDatastoreMount(String hostId, String datastoreId) {
      executor.exec(() -> {
         boolean mountedNow = onHostDatastoreMountInternal(hostId, datastoreId);
         if(mountedNow) {
            sync();
         }

         dump(true);
      });
   }

   @Override
   public void onHostDatastoreUnmount(String hostId, String datastoreId) {
      executor.exec(() -> {
         boolean unmountedNow = onHostDatastoreUnmountInternal(hostId, datastoreId);
         if(unmountedNow) {
            sync();
         }
         dump(true);
      });
   }

   @Override
   public void onDatastoreRemoved(String datastoreId) {
      executor.exec(() -> {
         LOG.debug("API::onDatastoreRemoved(ds: " + datastoreId + ")");
         Datastore datastore = getDatastore(datastoreId, false);
         if(datastore == null) {
            return;
         }

         boolean sync = false;
         // iterate over copy - due to concurrent modification
         HashSet<Host> dsHosts = new HashSet<>(datastore.hosts);
         // Each mounted host is unmounted in turn, and sync runs once at the end if any unmount
         // reported a change; the datastore entry itself stays in the map.
         for (Host host : dsHosts) {
            boolean unmountedNow = onHostDatastoreUnmountInternal(host.hostId, datastoreId);
            sync = unmountedNow || sync;
         }

         if(sync) {
            sync();
         }

         dump(true);
      });
   }

   @Override
   public void onHostDatastoreMountsUpdate(Set<String> allMountingHosts, String datastoreId) {
      executor.exec(() -> {
         // Reconciles the datastore's mounts with the full set given: hosts missing from
         // allMountingHosts are unmounted first, then listed hosts are mounted. Example: mounted
         // {A,B} and set {B,C} unmounts A and mounts C, while B gets false from
         // onHostDatastoreMountInternal because it is already mounted.
         Datastore datastore = getDatastore(datastoreId, true);
         boolean sync = false;
         // iterate over copy - due to concurrent modification
         HashSet<Host> dsHosts = new HashSet<>(datastore.hosts);
         for (Host host : dsHosts) {
            if(allMountingHosts.contains(host.hostId)) {
               continue;
            }

            boolean unmountedNow = onHostDatastoreUnmountInternal(host.hostId, datastoreId);
            sync = unmountedNow || sync;
         }

         for (String hostId : allMountingHosts) {
            if(datastore.hosts.contains(hostId)) {
               continue;
            }

            boolean mountedNow = onHostDatastoreMountInternal(hostId, datastoreId);
            sync = mountedNow || sync;
         }

         // One sync covers all changes, and the debug line is written only when something changed.
         if(sync) {
            LOG.debug("API::onHostDatastoreMountsUpdate(allMountingHosts: " + allMountingHosts
                  + "; ds: " + datastoreId + ")");
            sync();
         }
         dump(true);
      });
   }

   private void onHostRemovedInternal(String hostId) {
      // The host leaves the map first so later lookups miss it, then its own onHostRemoved runs.
      Host host = hosts.remove(hostId);
      if(host != null) {
         host.onHostRemoved();
      }
   }

   @Override
   public void onHostRemoved(String hostId) {
      // The sync layer is told at once on the caller's thread, before the model change is queued.
      sync.onHostRemoved(hostId);

      executor.exec(() -> {
         LOG.debug("API::onHostRemoved(" +hostId+ ")");
         onHostRemovedInternal(hostId);
         dump(true);
      });
   }

   @Override
   public void onHostParentUpdate(String hostId, boolean parentIsCluster) {
      executor.exec(() -> {
         LOG.debug("API::onHostParentUpdate(host:{}, parentIsCluster:{})", hostId, parentIsCluster);
         // Creates the host if unknown, so the parent flag can be recorded before any mount is
         // seen.
         Host host = getHost(hostId, true);
         host.setParentIsCluster(parentIsCluster);
         dump(false);
      });
   }

   public static final String LINE = "------------------------------------------------------------------";

   /**
    * Traces current runtime state.
    */
   private void dump(boolean showMounts) {
      StringBuilder sb = new StringBuilder();
      StringBuilder mounts = new StringBuilder();
      TRACE_LOG.trace(LINE);

      sb.append("datastores:\n");
      int i = 0;
      for (Datastore ds : datastores.values()) {
         int size = ds.keys.size();
         sb.append(i++ + ".datastore[" + ds.id + "] has " + size + " key(s)");

         if(size > 0) {
            sb.append(":\n");
            for (Datastore.DatastoreKey dKey : ds.keys.values()) {
               sb.append("DatastoreKey[" + ds.id + " / "+ dKey.key + "]: "
                     + "disks=" + dKey.diskCount + "; "
                     + "hostDeliveryCount="+dKey.toStringHostDeliveryCount
                     + "; nkpInaccessible=" + dKey.nkpInaccessible + "\n");
            }
         }

         sb.append("\n");

         if(showMounts) {
            mounts.append("datastore[" + ds.id + "] mounts: ");
            for (Host host : ds.hosts) {
               mounts.append(host.hostId).append(", ");
            }
            mounts.append('\n');
         }
      }

      TRACE_LOG.trace(sb.toString());
      if(mounts.length() > 0) {
         TRACE_LOG.trace("datastores mounts: \n" + mounts);
         // Reset so the host mounts trace does not repeat the datastore mounts already logged.
         mounts.setLength(0);
      }

      i = 0;
      sb.setLength(0);
      sb.append("hosts:\n");
      for (Host host : hosts.values()) {
         int size = host.keys.size();
         sb.append(i++ + ".host[" + host.hostId + "] has " + size + " key(s)");

         if(size > 0) {
            sb.append(":\n");
            for (Host.HostKey hKey : host.keys.values()) {
               sb.append("HostKey[" + host.hostId + " / "+ hKey.key + "]: "
                     + "disks=" + hKey.diskCount + "; "
                     + "state=" + hKey.state + "\n");
            }
         }

         sb.append("\n");

         if(showMounts) {
            mounts.append("host[" + host.hostId + "] mounts: ");
            for (Datastore ds : host.datastores) {
               mounts.append(ds.id).append(", ");
            }
            mounts.append('\n');
         }
      }

      TRACE_LOG.trace(sb.toString());
      if(mounts.length() > 0) {
         TRACE_LOG.trace("hosts mounts: \n" + mounts);
      }

      TRACE_LOG.trace(LINE);
   }
}
