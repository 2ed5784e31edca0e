/*
 * Feeds a reporting database with replication statistics at a fixed interval once the HTTP service
 * has started. The start event resets the per-VM byte cache, aligns the first run to the next step
 * boundary of the wall clock and schedules the collector to run once per step. Each run groups
 * configured replications by their destination server. It asks each connected server for group
 * statistics and records per-VM inbound bytes. It then writes site-wide totals under the "Vc" key:
 * RPO violations, transferred bytes, replication count, target sites and connected VR servers.
 */
package com.vmware.hms.statistics;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.vmware.hms.HttpServiceStartedEvent;
import com.vmware.hms.NotInitializedException;
import com.vmware.hms.db.entities.PrimaryGroupEntity;
import com.vmware.hms.db.entities.PrimaryVirtualMachineEntity;
import com.vmware.hms.db.repository.HbrServerRepository;
import com.vmware.hms.db.repository.HmsServerRepository;
import com.vmware.hms.db.repository.PrimaryVirtualMachineRepository;
import com.vmware.hms.net.HmsServer;
import com.vmware.hms.net.HmsServerView;
import com.vmware.hms.net.ServerRegistryHms;
import com.vmware.hms.statistics.database.DatabaseConfig;
import com.vmware.hms.statistics.database.table.Replications;
import com.vmware.hms.statistics.database.table.RpoViolations;
import com.vmware.hms.statistics.database.table.TargetSites;
import com.vmware.hms.statistics.database.table.TransferredBytes;
import com.vmware.hms.statistics.database.table.VrServers;
import com.vmware.hms.statistics.state.RpoViolationTracker;
import com.vmware.hms.util.GroupMoRef;
import com.vmware.vim.binding.hms.GroupStats;
import com.vmware.vim.binding.hms.HistoricalData;
import com.vmware.vim.binding.hms.remote.fault.HmsServerNotRegistered;

import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;
import org.springframework.transaction.annotation.Transactional;

/**
 * Periodically updates the reporting UI database with the latest replication information.
 *
 */
public class StatisticsUpdater implements ApplicationListener<HttpServiceStartedEvent> {

   /**
    * Runnable which contains the actual update logic.
    *
    */
   class RrdListenerRunnable implements Runnable {

      /**
       * Private, so only the enclosing class creates the collector, in onApplicationEvent.
       */
      private RrdListenerRunnable() { }

      @Override
      public void run() {
         log.info("Reporting UI collector started.");
         try {

         Replications replicationsTable = new Replications(config);
         TransferredBytes transferredBytesTable = new TransferredBytes(config);
         RpoViolations rpoTable = new RpoViolations(config);
         VrServers vrServersTable = new VrServers(config);
         TargetSites targetSitesTable = new TargetSites(config);

         // Both maps key groups by the group MoRef value with its suffix stripped, so the IDs sent
         // to a server can be looked up in gidToVmMoid.
         Multimap<HmsServer, String> groupMoidToHms = getGroupsByHms();
         Map<String, String> gidToVmMoid = getVmMoidsByGID();

         // Sum of byte deltas across all VMs in this run; it is added to the stored "Vc" total
         // further down.
         long totalBytesValue = 0;

         for (HmsServer hms : groupMoidToHms.keySet()) {
            HmsServerView view = (HmsServerView) hms.getAdminView();
            Collection<String> collection = groupMoidToHms.get(hms);
            // The array fixes an order, and groupIds[i] is read as the group for
            // groupStatsArray[i], so the reply is taken to follow the request order.
            String[] groupIds = collection.toArray(new String[collection.size()]);

            // A disconnected server is skipped for this run only; its groups are not counted in
            // the byte delta.
            if (!view.isConnected()) {
               log.error("No connection is available to one of the secondary hms servers.");
               continue;
            }

            try {
               GroupStats[] groupStatsArray = view.getReplicaManager().getStats(groupIds);

               if (groupStatsArray != null) {
                  for (int i = 0; i < groupStatsArray.length; i++) {
                     GroupStats stats = groupStatsArray[i];
                     // A numDisksConfigured of -1 is handled as "no statistics for this group",
                     // and its bytes are skipped.
                     if (stats.numDisksConfigured == -1) {
                        log.error("No replication data is found for replication with GID: " +
                              groupIds[i]);
                     } else {
                        long lwdInbound = stats.lwd.inbound;
                        String vcVmMoId = gidToVmMoid.get(groupIds[i]);

                        if (vcVmMoId == null) {
                           log.error("No replication is found in primary repository with GID: " +
                                 groupIds[i]);
                        } else {
                           HistoricalData vmBytesData;
                           // The cache avoids reading the table every run. A VM with no stored row
                           // is not cached, so the table is read again next time.
                           if (vmLastUpdateCache.containsKey(vcVmMoId)) {
                              vmBytesData = vmLastUpdateCache.get(vcVmMoId);
                           } else {
                              vmBytesData = transferredBytesTable.getLastUpdate(vcVmMoId);
                              if (vmBytesData != null) {
                                 vmLastUpdateCache.put(vcVmMoId, vmBytesData);
                              }
                           }

                           // A VM seen for the first time adds nothing to the total, but its
                           // current counter is stored below as the baseline. For example, with a
                           // last value of 1000 and inbound 1500, 500 is added; with inbound 200,
                           // the counter is taken to have restarted and 200 is added.
                           if (vmBytesData != null) {
                              // inbound counter went below the last value: count it from zero
                              if (vmBytesData.value > lwdInbound) {
                                 totalBytesValue += lwdInbound;
                              } else {
                                 totalBytesValue += (lwdInbound - vmBytesData.value);
                              }

                              // Updates the cached object in place, so the next run takes its
                              // delta from this value.
                              vmBytesData.value = lwdInbound;
                           }

                           transferredBytesTable.update(vcVmMoId, lwdInbound);
                        }
                     }
                  }

               } else {
                  log.warn("No data was returned while expecting group stats.");
               }
            } catch (Exception e) {
               // Any failure for one server drops the rest of that server's groups for this run,
               // and the loop moves on to the next server.
               log.error("Error while getting group stats.", e);
            }
         }

         // total RPO violations
         rpoTable.update("Vc", rpoViolationState.getTotalRpoViolations());

         // The total is cumulative: the previously stored "Vc" value plus this run's delta, or
         // just the delta when no row exists yet.
         HistoricalData totalBytesData = transferredBytesTable.getLastUpdate("Vc");
         if (totalBytesData != null) {
            totalBytesValue += totalBytesData.value;
         }
         transferredBytesTable.update("Vc", totalBytesValue);

         // total replications
         replicationsTable.update("Vc", gidToVmMoid.size());

         // total target sites
         targetSitesTable.update("Vc", countTargetSites());

         // total available VR servers
         vrServersTable.update("Vc", countConnectedVrServers());

         log.info("Reporting UI collector finished.");
         } catch (RuntimeException e) {
            log.error("Error while updating reporting UI statistics.", e);
         }
      }

      /**
       * Maps group ID to VM MoRef for every replication, configured or not. If a group appears
       * twice, the later entry wins, so the replication count below counts distinct groups.
       */
      @Transactional(readOnly = true)
      private Map<String, String> getVmMoidsByGID() {
         Map<String, String> result = new HashMap<>();

         List<PrimaryVirtualMachineEntity> replications = primaryVmRepository.list();
         for (PrimaryVirtualMachineEntity replication : replications) {
            PrimaryGroupEntity entity = replication.getGroupEntity();
            result.put(GroupMoRef.stripSuffix(entity.getMoValue()), replication.getVcVmMoId());
         }

         return result;
      }

      @Transactional(readOnly = true)
      private Multimap<HmsServer, String> getGroupsByHms() {
         Multimap<HmsServer, String> result = HashMultimap.create();

         List<PrimaryVirtualMachineEntity> replications = listReplications();
         for (PrimaryVirtualMachineEntity replication : replications) {
            PrimaryGroupEntity entity = replication.getGroupEntity();
            if (entity.isConfigured()) {
               try {
                  HmsServer hms = serverRegistry.getHmsServer(entity.getDestinationSite().getUuid());
                  result.put(hms, GroupMoRef.stripSuffix(entity.getMoValue()));
               } catch (HmsServerNotRegistered | NotInitializedException
                     | InterruptedException | ExecutionException e) {
                  log.error("Error while getting hms server & hms server view.", e);
               }
            }
         }

         return result;
      }

      @Transactional(readOnly = true)
      private List<PrimaryVirtualMachineEntity> listReplications() {
         return primaryVmRepository.list();
      }

      @Transactional(readOnly = true)
      private int countTargetSites() {
         return vcSitesRepository.count();
      }

      @Transactional(readOnly = true)
      private int countConnectedVrServers() {
         return hbrServerRepository.listUuidsByConnectionStatus(true).size();
      }
   }

   /** Our logger */
   final static Logger log = LoggerFactory.getLogger("hms.statistics");

   final static int SECONDS_IN_A_MINUTE = 60;
   final static int MILLISECONDS_IN_A_SECOND = 1000;

   @Autowired
   @Resource(name = "scheduledThreadPool")
   private ScheduledExecutorService scheduledThreadPool;

   @Autowired
   private HmsServerRepository vcSitesRepository;

   @Autowired
   private HbrServerRepository hbrServerRepository;

   @Autowired
   private PrimaryVirtualMachineRepository primaryVmRepository;

   @Autowired
   private ServerRegistryHms serverRegistry;

   @Autowired
   private DatabaseConfig config;

   @Autowired
   private RpoViolationTracker rpoViolationState;

   /**
    * Last transferred-byte value per VM MoRef. It is written only by the scheduled collector and
    * replaced on each start event.
    */
   private Map<String, HistoricalData> vmLastUpdateCache;

   @Override
   public void onApplicationEvent(HttpServiceStartedEvent event) {
      // The cache must exist before the first run, which is scheduled below.
      vmLastUpdateCache = new HashMap<String, HistoricalData>();

      Calendar calendar = Calendar.getInstance();
      int unroundedMinutes = calendar.get(Calendar.MINUTE);
      // The step is in seconds and converted here to whole minutes. For example, a step of 300
      // gives 5.
      int roundedMinutes = config.getStep() / SECONDS_IN_A_MINUTE;
      int mod = unroundedMinutes % roundedMinutes;
      // Moves to the next multiple of the step. At minute 12, mod is 2 and 3 minutes are added,
      // giving minute 15. At minute 10, mod is 0 and a full step is added, giving minute 15 rather
      // than now.
      calendar.add(Calendar.MINUTE, mod == 0 ? roundedMinutes : (roundedMinutes - mod));
      calendar.set(Calendar.SECOND, 0);
      calendar.set(Calendar.MILLISECOND, 0);

      // start one second after the next step boundary
      long delay = Math.round((calendar.getTimeInMillis() - new Date().getTime())
                                         / (float)MILLISECONDS_IN_A_SECOND) + 1;

      // The first run comes after the computed delay in seconds, and later runs every step
      // seconds, so they keep to the step boundaries.
      scheduledThreadPool.scheduleAtFixedRate(new RrdListenerRunnable(), delay,
            config.getStep(), TimeUnit.SECONDS);
   }
}
