/*
 * Keeps a count of replica disks per Datastore and brings a tag held in the remote tag service
 * into line with it. Group calls for tag, untag and retag adjust counts through
 * mergeGroupDatastores, and schedule syncTask on the shared scheduler when a count crosses zero.
 * syncTask runs syncTags, which loads the already-tagged Datastores once and then sends batched
 * add and remove calls for each entry whose wanted tag differs from its known remote tag. The
 * shared map holds both the local count and the last known remote state, and a failed sync is
 * retried after the longer delay.
 */
package com.vmware.hms.sdrs;

import com.vmware.hms.db.entities.SecondaryGroupEntity;
import com.vmware.hms.db.entities.SecondaryVirtualMachineEntity;
import com.vmware.hms.db.repository.DiskRepository;
import com.vmware.hms.gateway.is.tag.TagGateway;
import com.vmware.hms.util.LocalVcMoRef;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.transaction.annotation.Transactional;

/**
 *
 * Tags target Datastores holding replica disks and untags them once no replicas remain.
 *
 */
public class DatastoreTaggingServiceImpl implements DatastoreTaggingService {
   private static final Logger LOG =
      LoggerFactory.getLogger(DatastoreTaggingServiceImpl.class);
   /**
    * Delays in seconds, since scheduleSync(long) uses TimeUnit.SECONDS: 30 for the retry after a
    * failed sync, 1 for a sync requested by init or by a count change.
    */
   private static final long LONG_SYNC_INTERVAL = 30;
   private static final long SHORT_SYNC_INTERVAL = 1;

   private final TagGateway tagGateway;
   private final DiskRepository diskRepository;

   /**
    * Entries are created lazily by getDatastoreReplicasInfo and are never removed. Group calls
    * update counts from other threads while syncTags reads them, which is why the map is
    * concurrent and the counters are atomic.
    */
   private final ConcurrentMap<ManagedObjectReference, DatastoreReplicasInfo>
      datastoreReplicasInfo = new ConcurrentHashMap<ManagedObjectReference, DatastoreReplicasInfo>();

   private final ScheduledExecutorService scheduler;
   /**
    * Set once loadAllTaggedDatastores has read the remote tags; until then new entries keep a null
    * remoteTag and syncTags skips them.
    */
   private volatile boolean remoteTagsLoaded = false;

   /**
    * DatastoreTaggingServiceImpl ctor.
    *
    * @param tagGateway
    *           is concerned with tags in IS
    * @param diskRepository
    *           is concerned with storage in HMS DB
    * @param scheduler
    *           for scheduled tasks
    */
   @Autowired
   public DatastoreTaggingServiceImpl(
         final TagGateway tagGateway,
         final DiskRepository diskRepository,
         @Qualifier("scheduledThreadPool")
         final ScheduledExecutorService scheduler) {
      this.tagGateway = tagGateway;
      this.diskRepository = diskRepository;
      this.scheduler = scheduler;

      // Counts are built with initial=true, so remoteTag stays null; the first successful
      // loadAllTaggedDatastores then fixes the remote state of every entry.
      loadCurrentReplicaDatastores();
   }

   /**
    * No tag calls are made for the counts loaded in the constructor until this method or a group
    * call schedules syncTask.
    */
   public void init() {
      scheduleSync(); // run 1st initial sync attempt at startup
   }

   /**
    * Initializes state with all target replica Datastores in current replication groups.
    */
   private void loadCurrentReplicaDatastores() {
      final Collection<SecondaryVirtualMachineEntity> vms = getVms();
      for (SecondaryVirtualMachineEntity vm : vms) {
         // Each VM adds one replica to each of its target Datastores. The count returned here is
         // ignored because the first sync compares every entry anyway.
         mergeGroupDatastores(vm.getTargetDatastores(), true, true);
      }

      LOG.debug("Loaded current replicas count per Datastore:\r\n\t" + datastoreReplicasInfo.values());
   }

   @Transactional(readOnly = true)
   private Collection<SecondaryVirtualMachineEntity> getVms() {
      return diskRepository.listAllVmsWithDisks();
   }

   /**
    * Merges current counters of replicas mapped to each Datastore with new Datastores of group to be
    * tagged/un-tagged
    *
    * @param groupDatastores from replication group, keep only those which need to be tag/untag synced!
    * @param added on tag or un-tag
    * @return count of Datastores needs to be sync
    */
   private int mergeGroupDatastores(Set<String> groupDatastores, boolean added) {
      return mergeGroupDatastores(groupDatastores, false, added);
   }

   /**
    * Adjusts each Datastore's count and removes from the caller's set every Datastore whose count
    * did not cross zero. Example: with counts A:0 and B:2 and added=true, A goes to 1 and stays, B
    * goes to 3 and is removed, and the result is 1. Outside the initial load, a new entry is
    * marked remotely untagged once remote tags are loaded, so that syncTags will consider it.
    */
   private int mergeGroupDatastores(Set<String> groupDatastores, boolean initial, boolean added) {
      int datastoresToTagOrUntag = 0;
      Iterator<String> i = groupDatastores.iterator();
      while (i.hasNext()) {
         String datastore = i.next();
         LocalVcMoRef datastoreMor = new LocalVcMoRef(Datastore.class, datastore);

         DatastoreReplicasInfo dri = getDatastoreReplicasInfo(datastoreMor);
         boolean syncNeeded = added ? dri.incrementReplicaCount() : dri.decrementReplicaCount();

         if (syncNeeded) {
            datastoresToTagOrUntag++;
         } else {
            i.remove(); // either already tagged or already not tagged
         }

         if (!initial) {
            dri.assumeNoRemoteTagIfNew();
         }
      }
      return datastoresToTagOrUntag;
   }

   /**
    * Returns at once after one successful load. Datastores reported as tagged are marked TRUE,
    * with an entry created if none exists, and every other unknown entry is marked FALSE. On
    * failure the flag stays false, so the next sync tries the load again; throwEx decides whether
    * the exception is rethrown or only logged.
    */
   private void loadAllTaggedDatastores(boolean throwEx) {
      if (remoteTagsLoaded) {
         return;
      }

      try {
         ManagedObjectReference[] taggedDatastoreRefs =
            tagGateway.findAllDatastoresWithHasVrDisksTag();
         int size = taggedDatastoreRefs != null ? taggedDatastoreRefs.length : 0;

         for (int i = 0; i < size; i++) {
            ManagedObjectReference mor = taggedDatastoreRefs[i];
            getDatastoreReplicasInfo(mor).remoteTag = Boolean.TRUE;
         }

         // any remote tags not already set should be false
         for (DatastoreReplicasInfo dri : datastoreReplicasInfo.values()) {
            if (dri.remoteTag == null) {
               dri.remoteTag = Boolean.FALSE;
            }
         }

         remoteTagsLoaded = true;

         LOG.debug("Loaded tagged Datastores :\r\n\t" + datastoreReplicasInfo.values());
      } catch (RuntimeException e) {
         if (throwEx) {
            throw e;
         }

         LOG.debug("Failed loading tagged Datastores", e);
      }
   }

   /**
    * The core method handling tags syncing with IS.
    *
    * @return true if successful
    */
   protected synchronized boolean syncTags() {
      // Throws if the tagged list can't be read, and syncTask turns that into a retry 30 seconds
      // later. Because the method is synchronized, two syncs never send overlapping tag calls.
      loadAllTaggedDatastores(true);

      if (LOG.isDebugEnabled()) {
         LOG.debug("Synchronizing Datastore tags...before:\r\n\t" + datastoreReplicasInfo.values());
      }

      List<ManagedObjectReference> datastoresToTag = new LinkedList<ManagedObjectReference>();
      List<ManagedObjectReference> datastoresToUntag = new LinkedList<ManagedObjectReference>();

      int tagged = 0;
      int untagged = 0;
      int total = 0;
      for (DatastoreReplicasInfo dri : datastoreReplicasInfo.values()) {
         total++;
         boolean localTag = dri.getLocalTag();
         // An unknown remote state waits for a later sync. Otherwise the Datastore should be
         // tagged while its count is above zero, and only a mismatch with the remote flag is
         // queued.
         if (dri.remoteTag == null || dri.remoteTag == localTag) {
            continue; // no need to tag or untag...
         }

         if (localTag) {
            datastoresToTag.add(dri.datastoreRef);
         } else {
            datastoresToUntag.add(dri.datastoreRef);
         }
      }

      ManagedObjectReference[] datastores;
      Exception[] errors;

      List<ManagedObjectReference> list = datastoresToTag;
      try {
         int size = list.size();
         if (size > 0) {
            datastores = new ManagedObjectReference[size];
            // errors[i] is read as the result for datastores[i], with null meaning success. Only
            // successes update remoteTag, so a failed Datastore stays mismatched and is sent again
            // on the next sync.
            errors = tagGateway.addHasVrDisksTagToDatastores(list.toArray(datastores));
            for (int i = 0; i < size; i++) {
               Exception err = errors[i];
               if (err == null) {
                  getDatastoreReplicasInfo(datastores[i]).remoteTag = Boolean.TRUE;
                  tagged++;
               } else {
                  LOG.error("addHasVrDisksTagToDatastores FAILED for [" + list.get(i) + "]", err);
               }
            }
         }
      } catch (Exception e) {
         // A failure of the whole batch is logged and the untag batch still runs. Since tagged
         // stays below the list size, the method returns false.
         LOG.error("Failed to tag Datastores: " + list, e);
      }

      // Same steps for Datastores whose count reached zero while the remote tag is still set.
      list = datastoresToUntag;
      try {
         int size = list.size();
         if (size > 0) {
            datastores = new ManagedObjectReference[size];
            errors = tagGateway.removeHasVrDisksTagFromDatastores(list.toArray(datastores));
            for (int i = 0; i < size; i++) {
               Exception err = errors[i];
               if (err == null) {
                  getDatastoreReplicasInfo(datastores[i]).remoteTag = Boolean.FALSE;
                  untagged++;
               } else {
                  LOG.error("removeHasVrDisksTagFromDatastores FAILED for ["
                                + list.get(i) + "]", err);
               }
            }
         }
      } catch (Exception e) {
         LOG.error("Failed to untag Datastores: " + list, e);
      }


      if (LOG.isDebugEnabled()) {
         LOG.debug("Synchronizing Datastore tags...Finished (Tagged: "
                      + tagged + " of " + datastoresToTag.size()
                      + "; Untagged: " + untagged + " of " + datastoresToUntag.size()
                      + "; Total: " + total + "\r\n\t"
                      + datastoreReplicasInfo.values());
      }

      // we succeed if:
      // 1. there are no un-tag/tag synced needed
      // 2. all needed tag/untag operations were successful
      return tagged == datastoresToTag.size() && untagged == datastoresToUntag.size();
   }


   private DatastoreReplicasInfo getDatastoreReplicasInfo(
         final ManagedObjectReference datastoreRef) {
      // Get followed by putIfAbsent creates each entry only once, even when two threads miss at
      // the same moment; the losing thread drops its object and uses the stored one.
      DatastoreReplicasInfo dri = datastoreReplicasInfo.get(datastoreRef);
      if (dri == null) {
         dri = new DatastoreReplicasInfo(datastoreRef);
         DatastoreReplicasInfo prev = datastoreReplicasInfo.putIfAbsent(datastoreRef, dri);
         dri = prev == null ? dri : prev;
      }

      return dri;
   }

   protected void scheduleSync(long delay) {
      // Each call queues another run of the same syncTask; the working flag merges runs that
      // overlap.
      scheduler.schedule(syncTask, delay, TimeUnit.SECONDS);
   }

   protected void scheduleLaterSync() {
      LOG.debug("scheduleLaterSync");
      scheduleSync(LONG_SYNC_INTERVAL);
   }

   protected void scheduleSync() {
      scheduleSync(SHORT_SYNC_INTERVAL);
   }

   /**
    * Merges sync requests. If a run is already active, a new run only raises moreWorkToDo and
    * returns, and the active run loops once more. Example: any number of requests arriving during
    * one pass lead to exactly one extra syncTags pass. A failed pass schedules a retry and still
    * honours moreWorkToDo before it leaves.
    */
   private final Runnable syncTask = new Runnable() {
      private boolean working = false;
      private boolean moreWorkToDo = false;

      @Override
      public void run() {
         synchronized (this) {
            if (working) {
               moreWorkToDo = true;
               LOG.debug("rise moreWorkToDo");
               return;
            }
         }

         while (true) {
            synchronized (this) {
               // Cleared before syncing, so that a request arriving during this pass is seen in
               // the finally block.
               moreWorkToDo = false;
               working = true;
            }

            try {
               boolean ok = syncTags(); // may throw RuntimeException if failed
               if (!ok) {
                  // A partial failure takes the same delayed-retry path as an exception.
                  throw new RuntimeException("syncTags() failed");
               }
            } catch (RuntimeException e) {
               if (remoteTagsLoaded) {
                  LOG.warn("Failed to synchronize tags", e);
               } else {
                  LOG.warn("Failed to synchronize tags: " + e.getMessage());
               }
               scheduleLaterSync();
            } finally {
               // repeat the sync if more work was requested meanwhile
               synchronized (this) {
                  if (moreWorkToDo) {
                     LOG.debug("more work to do..");
                  } else {
                     // The check and the clearing of working happen under one lock, so a request
                     // can't arrive in between and be lost.
                     working = false;
                     break;
                  }
               }
            }
         } // while
      } // run
   };

   /**
    * Contains info for individual Datastore remote vs. local tag-per-replica count
    */
   private class DatastoreReplicasInfo {
      final ManagedObjectReference datastoreRef;
      final AtomicInteger replicasCount = new AtomicInteger();

      /**
       * Null means unknown. TRUE or FALSE is the state last confirmed by the tag service, or
       * assumed for a new entry.
       */
      volatile Boolean remoteTag;

      public DatastoreReplicasInfo(ManagedObjectReference datastoreRef) {
         this.datastoreRef = datastoreRef;
      }

      boolean getLocalTag() {
         // A Datastore should carry the tag while at least one replica uses it.
         if (replicasCount.get() > 0) {
            return true;
         }

         return false;
      }

      boolean incrementReplicaCount() {
         // Returns true only on the step from 0 to 1, the one change that makes the Datastore need
         // tagging.
         int count = replicasCount.incrementAndGet();
         if (count == 1) {
            return true;
         }

         return false;
      }

      boolean decrementReplicaCount() {
         int currCount = -1;

         boolean decremented = false;
         // Lowers the count by one without going below zero. currCount-- passes the old value as
         // the expected value and leaves the new value in currCount. Example: 2 becomes 1 and
         // returns false, 1 becomes 0 and returns true, and a count already at 0 stays 0 and also
         // returns true.
         while (!decremented) {
            currCount = replicasCount.get();
            if (currCount <= 0) {
               break;
            }

            decremented = replicasCount.compareAndSet(currCount--, currCount);
         }

         if (currCount == 0) {
            return true;
         }

         return false;
      }

      public void assumeNoRemoteTagIfNew() {
         // Before the remote tags load, a fresh entry stays null and the coming load sets its
         // state.
         if (remoteTag == null && remoteTagsLoaded) {
            remoteTag = Boolean.FALSE;
         }
      }

      @Override
      public String toString() {
         StringBuilder sb = new StringBuilder();
         sb.append("DRI[");
            sb.append(datastoreRef.getType());
            sb.append(':');
            sb.append(datastoreRef.getValue());
            sb.append(':');
            sb.append(datastoreRef.getServerGuid());

            sb.append("; count: ");
            sb.append(replicasCount.get());

            sb.append("; remoteTag: ");
            sb.append(remoteTag);
         sb.append(']');

         return sb.toString();
      }
   };

   @Override
   public void tagGroupDatastores(SecondaryGroupEntity group) {
      final Set<String> dataStores = group.getTargetDatastores();
      LOG.debug("tagGroupDatastores(" + group + "; ds: " + dataStores + ")");
      // Counts Datastores that went from no replicas to one; other Datastores already want the
      // tag, so no sync is needed for them.
      int datastoresToTag = mergeGroupDatastores(dataStores, true);

      if (datastoresToTag > 0) {
         scheduleSync();
      } else {
         LOG.debug("tagGroupDatastores(" + group + ")"
                      + " => sync not needed:\r\n\t"
                      + datastoreReplicasInfo.values());
      }
   }

   @Override
   public void untagGroupDatastores(SecondaryGroupEntity group) {
      final Set<String> dataStores = group.getTargetDatastores();
      LOG.debug("untagGroupDatastores(" + group + "; ds: " + dataStores + ")");
      // Counts Datastores whose last replica left; only those need the tag removed.
      int datastoresToUntag = mergeGroupDatastores(dataStores, false);

      if (datastoresToUntag > 0) {
         scheduleSync();
      } else {
         LOG.debug("untagGroupDatastores(" + group + ")"
                      + " => sync not needed:\r\n\t"
                      + datastoreReplicasInfo.values());
      }
   }

   @Override
   public void retagGroupDatastores(SecondaryGroupEntity group,
                                    Set<String> oldTargetDatastores) {
      StringBuilder sb = new StringBuilder("retagGroupDatastores(" + group
                                              + "; old: "  + oldTargetDatastores);
      final Set<String> newTargetDatastores = group.getTargetDatastores();
      // The copy keeps the full new set, because the next line trims the group's own set in place.
      Set<String> newTargetDatastoresCopy = new HashSet<String>(newTargetDatastores);

      // Leaves newTargetDatastores with only the added Datastores and oldTargetDatastores with
      // only the dropped ones, so shared Datastores keep their counts. Example: old {A,B} and new
      // {B,C} give added {C} and dropped {A}.
      newTargetDatastores.removeAll(oldTargetDatastores);
      oldTargetDatastores.removeAll(newTargetDatastoresCopy);

      sb.append("; current: " + newTargetDatastoresCopy)
        .append(')');
      LOG.debug(sb.toString());

      // Drops are counted down before adds are counted up, and a single sync covers both.
      int datastoresToUntag = mergeGroupDatastores(oldTargetDatastores, false);
      int datastoresToTag = mergeGroupDatastores(newTargetDatastores, true);

      if (datastoresToTag + datastoresToUntag > 0) {
         scheduleSync();
      } else {
         LOG.debug("retagGroupDatastores(" + group + "; oldDS: "
                      + oldTargetDatastores + ")" + " => sync not needed:\r\n\t"
                      + datastoreReplicasInfo.values());
      }
   }
}
