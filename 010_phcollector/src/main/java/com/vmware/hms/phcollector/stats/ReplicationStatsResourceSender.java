/*
 * Periodically collects per-replication network counters from the ReplicaManager, stores them
 * through the repository and reports to the collector the difference between each entity's new and
 * old snapshot. start schedules go at a fixed delay. Each run first resends stored entities still
 * marked unsent. It then pages through incoming replications, refreshes or creates their entities
 * and deletes rows for replications no longer listed, then sends and marks the refreshed ones. The
 * map from loadAllStats is shared: fetchNewStats removes every id it sees, so only obsolete ids
 * are left for deletion. Each entity is reported before its sent flag is persisted, so a failure
 * in between leaves it to be sent again on a later run.
 */
package com.vmware.hms.phcollector.stats;

import com.vmware.hms.phcollector.HmsPhoneHomeCollector;
import com.vmware.hms.phcollector.model.resources.ReplicationResource;
import com.vmware.hms.phcollector.model.resources.ReplicationStatsResource;
import com.vmware.hms.phcollector.repository.ReplicationStatsRepository;
import com.vmware.hms.phcollector.stats.ReplicationStatsEntity.NetworkStats;
import com.vmware.vim.binding.hms.Group;
import com.vmware.vim.binding.hms.GroupStats;
import com.vmware.vim.binding.hms.ReplicaManager;
import com.vmware.vim.binding.hms.fault.HmsMethodFault;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

public class ReplicationStatsResourceSender {
   private static final Logger LOG = LoggerFactory.getLogger(ReplicationStatsResourceSender.class);
   /**
    * Baseline used when an entity has no old snapshot, so its first report carries the raw
    * counters.
    */
   private static final NetworkStats ZERO_STATS = new NetworkStats(0, 0, 0, 0, 0, 0);

   private static final int REPLICATION_PAGE_SIZE = 200;

   private HmsPhoneHomeCollector collector;
   private ReplicaManager replicaManager;
   private ReplicationStatsRepository replicationStatsRepository;

   private ScheduledFuture<?> scheduledFuture;
   /**
    * Volatile because go reads it on the scheduler thread without the lock that start and stop
    * hold.
    */
   private volatile boolean running = false;
   private String hmsUuid;

   @Autowired
   public ReplicationStatsResourceSender(ReplicationStatsRepository replicationStatsRepository) {
      this.replicationStatsRepository = replicationStatsRepository;
   }

   /**
    * The collector, manager and uuid are replaced even when already running, so a repeated call
    * redirects the scheduled task without rescheduling it.
    */
   public synchronized void start(HmsPhoneHomeCollector collector, ScheduledExecutorService scheduler, final long initialDelaySeconds, final long periodSeconds) {
      this.collector = collector;
      this.replicaManager = collector.getDataProvider().getReplicaManager();
      this.hmsUuid = collector.getDataProvider().getHmsUuid();

      if (running) {
         return;
      }
      LOG.info("start");

      running = true;
      scheduledFuture = scheduler.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
               // Catching everything keeps the schedule alive, since an exception escaping a
               // scheduleWithFixedDelay task suppresses all later runs.
               try {
                  go();
               } catch (Throwable t) {
                  LOG.error("Failed to process stats", t);
               }
            }
         }, initialDelaySeconds, periodSeconds, TimeUnit.SECONDS);
   }

   public synchronized void stop() {
      if (!running) {
         return;
      }
      LOG.info("stop");

      running = false;
      if (scheduledFuture != null) {
         // cancel(false) lets a run in progress finish; go also checks running at entry.
         scheduledFuture.cancel(false);
      }
   }

   private void go() throws HmsMethodFault, InterruptedException,
         ExecutionException {
      if (!this.running) {
         return;
      }
      if (!this.collector.isEnabled()) {
         return;
      }

      List<ReplicationStatsEntity> sentStats = null;
      Map<String, ReplicationStatsEntity> oldStats = loadAllStats();
      // Covers entities saved in an earlier run whose report was never marked sent.
      sentStats = sendPendingStats(oldStats);
      if (!sentStats.isEmpty()) {
         persistStats(sentStats);
      }

      // Removes every listed replication from oldStats as a side effect.
      Map<String, ReplicationStatsEntity> newStats = collectStats(oldStats);
      // Must follow collectStats, because only then does oldStats hold just the ids the server no
      // longer returns.
      persistNewStatsAndCleanupObsoleteOnes(oldStats, newStats);
      // Refreshed and new entities are always unsent, because updateNewStats and the constructor
      // leave sent false.
      sentStats = sendPendingStats(newStats);
      if (!sentStats.isEmpty()) {
         persistStats(sentStats);
      }
   }

   @Transactional
   private void persistStats(List<ReplicationStatsEntity> sentStats) {
      final int len = sentStats.size();
      for (int i = 0; i < len; ++i) {
         ReplicationStatsEntity e = sentStats.get(i);
         this.replicationStatsRepository.update(e);
      }
   }

   @Transactional
   private void persistNewStatsAndCleanupObsoleteOnes(Map<String, ReplicationStatsEntity> oldStats, Map<String, ReplicationStatsEntity> newStats) {
      for (Map.Entry<?, ReplicationStatsEntity> e : newStats.entrySet()) {
         this.replicationStatsRepository.update(e.getValue());
      }
      /* entries left in oldStats no longer exist on the server */
      for (String replicationId : oldStats.keySet()) {
         this.replicationStatsRepository.removeById(replicationId);
      }
   }

   private List<ReplicationStatsEntity> sendPendingStats(
      Map<String, ReplicationStatsEntity> map) {

      final List<ReplicationStatsEntity> sent = new ArrayList<ReplicationStatsEntity>();
      for (ReplicationStatsEntity e : map.values()) {
         // Sends before marking; if sending throws, the entity stays unsent and the rest of this
         // pass is skipped.
         if (!e.isSent()) {
            sendReplicationStats(e);
            e.markAsSent();
            sent.add(e);
         }
      }
      return sent;
   }

   @Transactional(readOnly = true)
   private Map<String, ReplicationStatsEntity> loadAllStats() {
      // Keyed by replication id; the map is mutated later by fetchNewStats.
      final List<ReplicationStatsEntity> list = this.replicationStatsRepository.list();
      final Map<String, ReplicationStatsEntity> map = new HashMap<String, ReplicationStatsEntity>();
      final int len = list.size();
      for (int i = 0; i < len; ++i) {
         ReplicationStatsEntity e = list.get(i);
         map.put(e.getReplicationId(), e);
      }
      return map;
   }

   private Map<String, ReplicationStatsEntity> collectStats(
      Map<String, ReplicationStatsEntity> oldStatsMap)
         throws HmsMethodFault, InterruptedException, ExecutionException {

      final Map<String, ReplicationStatsEntity> newStatsMap = new HashMap<String, ReplicationStatsEntity>();
      int start = 0;
      int size = 0;
      // Stops after the first empty page. Example: 450 replications give pages at 0, 200 and 400
      // with 200, 200 and 50 groups, then an empty page at 450, which still passes an empty id
      // array to fetchNewStats.
      do {
         final ManagedObjectReference[] groupRefs = findReplicationIds(REPLICATION_PAGE_SIZE, start);
         size = groupRefs.length;
         final String[] groupIds = new String[size];
         for (int i = 0; i < size; ++i) {
            groupIds[i] = groupRefs[i].getValue();
         }
         fetchNewStats(groupIds, oldStatsMap, newStatsMap);
         start += size;
      } while (size > 0);
      return newStatsMap;
   }

   private ManagedObjectReference[] findReplicationIds(int pageSize, int start) throws InterruptedException, ExecutionException {
      // get blocks until the asynchronous call completes, so each page is fetched synchronously.
      final Future<Group.GroupPage> ff = new BlockingFuture<Group.GroupPage>();
      this.replicaManager.getIncomingReplicationPage(null, start, pageSize, null, null, ff);
      final Group.GroupPage page = ff.get();
      return page.getGroups();
   }

   private void fetchNewStats(String[] groupIds,
      Map<String, ReplicationStatsEntity> oldStatsMap,
      Map<String, ReplicationStatsEntity> newStatsMap)
            throws InterruptedException, ExecutionException {

      final Future<GroupStats[]> sf = new BlockingFuture<GroupStats[]>();
      this.replicaManager.getStats(groupIds, sf);
      final GroupStats[] stats = sf.get();
      // One timestamp is shared by every entity in the page.
      final long timestamp = System.currentTimeMillis();
      final int len = groupIds.length;
      for (int i = 0; i < len; ++i) {
         String replicationId = groupIds[i];
         // Stats are read by index, so they must line up with groupIds.
         GroupStats hbrStats = stats[i];
         // Removed even when the stats are invalid. Such a row is then neither updated nor
         // deleted, and keeps its previous contents and sent flag.
         ReplicationStatsEntity oldStatsEntity = oldStatsMap.remove(replicationId);
         if (validStats(hbrStats)) {
            ReplicationStatsEntity newStatsEntity = calcReplicationStats(replicationId, hbrStats,
               timestamp, oldStatsEntity);
            newStatsMap.put(replicationId, newStatsEntity);
         }
      }
   }

   private boolean validStats(GroupStats hbrStats) {
      // Entries whose numDisksConfigured is -1 are skipped.
      if (hbrStats.numDisksConfigured != -1) {
         return true;
      }
      return false;
   }

   private static ReplicationStatsEntity calcReplicationStats(
      String replicationId, GroupStats newHbrStats,
      long timestamp, ReplicationStatsEntity oldStatsEntity) {

      // Converted to milliseconds so updateNewStats can compare it with the stored start time.
      long newHbrCollectionStartTime = newHbrStats.getCollectionStartTime().getTimeInMillis();
      NetworkStats newStats = getStats(newHbrStats);
      // An existing entity is updated in place and returned, so the same object ends up in
      // newStatsMap.
      if (oldStatsEntity != null) {
         oldStatsEntity.updateNewStats(newHbrCollectionStartTime, timestamp, newStats);
      } else{
         oldStatsEntity = new ReplicationStatsEntity(replicationId, timestamp,
            newHbrCollectionStartTime, null, newStats);
      }
      return oldStatsEntity;
   }

   private static NetworkStats getStats(GroupStats hbrStats) {
      // Copies the server's counter type into the entity's embeddable type of the same simple
      // name, hence the qualified name.
      com.vmware.vim.binding.hms.NetworkStats lwdStats = hbrStats.getLwd();
      com.vmware.vim.binding.hms.NetworkStats nfcStats = hbrStats.getNfc();
      return new NetworkStats(lwdStats.getInbound(),
                              lwdStats.getOutbound(),
                              lwdStats.getErrors(),
                              nfcStats.getInbound(),
                              nfcStats.getOutbound(),
                              nfcStats.getErrors());
   }

   private void sendReplicationStats(ReplicationStatsEntity e) {
      final String replicationResourceId = ReplicationResource.createId(this.hmsUuid, e.getReplicationId());
      final NetworkStats newStats = e.getNewStats();
      NetworkStats oldStats = e.getOldStats();
      if (oldStats == null) {
         oldStats = ZERO_STATS;
      }
      // Example: new lwdInbound 1500 and old 1000 give 500; with no baseline the report carries
      // 1500.
      final long lwdInbound = newStats.lwdInbound - oldStats.lwdInbound;
      final long lwdOutbound = newStats.lwdOutbound - oldStats.lwdOutbound;
      final long lwdErrors = newStats.lwdErrors - oldStats.lwdErrors;
      final long nfcInbound = newStats.nfcInbound - oldStats.nfcInbound;
      final long nfcOutbound = newStats.nfcOutbound - oldStats.nfcOutbound;
      final long nfcErrors = newStats.nfcErrors - oldStats.nfcErrors;
      ReplicationStatsResource resource = new ReplicationStatsResource(
         this.hmsUuid, replicationResourceId, e.getTimestamp(),
         lwdInbound, lwdOutbound, lwdErrors,
         nfcInbound, nfcOutbound, nfcErrors);
      this.collector.sendReplicationStats(resource);
   }
}
