/*
 * Works out which host tasks an HBR server needs and passes them to EnableHostOnHbrTaskScheduler.
 * Initial enablement reads active and new hosts from the host repository. A connection refresh may
 * first flag the server's enabled hosts for re-enable. It then asks ConfigHostAtHbrTasksCalculator
 * for pending thumbprint removals, enablements and host removals, and schedules all three lists
 * with the same completion queue and admin view.
 */
package com.vmware.hms.monitor.host;

import com.vmware.hms.db.entities.HbrHostEntity;
import com.vmware.hms.db.entities.HbrServerEntity;
import com.vmware.hms.db.entities.HostEntity;
import com.vmware.hms.db.repository.HbrServerRepository;
import com.vmware.hms.db.repository.HostRepository;
import com.vmware.hms.monitor.host.task.ConfigHostAtHbrTasksCalculator;
import com.vmware.hms.monitor.host.task.EnableHostAtHbrParams;
import com.vmware.hms.monitor.host.task.RemoveHbrThumbprintFromHostParams;
import com.vmware.hms.monitor.host.task.RemoveHbrThumbprintFromHostsParams;
import com.vmware.hms.monitor.host.task.RemoveHostFromHbrParams;
import com.vmware.jvsl.sessions.net.CertificateThumbprint;
import com.vmware.jvsl.sessions.net.VcServerView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

public class HbrRegistrationHostManagerImpl implements HbrRegistrationHostManager {

   private final Logger log = LoggerFactory.getLogger("hms.monitor.HbrRegistration");

   @Autowired
   private HostRepository hostRepository;

   @Autowired
   private HbrServerRepository hbrServerRepository;

   @Autowired
   private ConfigHostAtHbrTasksCalculator configHostAtHbrTasksCalculator;

   @Autowired
   private EnableHostOnHbrTaskScheduler enableHostOnHbrTaskScheduler;

   @Override
   public List<Future<Void>> scheduleInitialEnableOfHostsAtHbr(UUID hbrServerUuid, Queue<Future<Void>> completionQueue,
         VcServerView vcAdminView) {
      // Host IDs are read once before scheduling, so a host added later is not part of this batch.
      Collection<String> hostVcMoIds = getAllActiveOrNewHosts();
      return enableHostOnHbrTaskScheduler.scheduleEnableOfHostsAtHbr(hostVcMoIds, hbrServerUuid, completionQueue,
            vcAdminView);
   }

   @Transactional
   private Collection<String> getAllActiveOrNewHosts() {
      List<HostEntity> hosts = new ArrayList<>();
      hosts.addAll(hostRepository.getAllActiveHost());
      hosts.addAll(hostRepository.getAllNewHost());

      List<String> hostMoIds = new ArrayList<>(hosts.size());
      for (HostEntity hostEntity : hosts) {
         hostMoIds.add(hostEntity.getVcMoId());
      }

      return hostMoIds;
   }

   @Override
   public List<Future<Void>> scheduleRemoveHbrThumbprintFromHosts(RemoveHbrThumbprintFromHostsParams params,
         Queue<Future<Void>> completionQueue, VcServerView vcAdminView) {
      return enableHostOnHbrTaskScheduler.scheduleRemoveHbrThumbprintFromHosts(params, completionQueue, vcAdminView);
   }

   /**
    * Returns false when no server entity has this UUID. Otherwise it sets pendingEnable to true on
    * every enabled host not already pending and returns true if at least one flag changed. A null
    * enabled-host list counts as no change.
    */
   @Transactional
   private boolean requestReenableForHbr(UUID hbrServerUuid) {
      HbrServerEntity hbrServerEntity = hbrServerRepository.findByUuid(hbrServerUuid);
      if (hbrServerEntity == null) {
         return false;
      }

      boolean hasChanged = false;
      List<HbrHostEntity> enabledHosts = hbrServerEntity.getEnabledHosts();
      if (enabledHosts != null) {
         for (HbrHostEntity hbrHostEntity : enabledHosts) {
            if (!hbrHostEntity.isPendingEnable()) {
               hbrHostEntity.setPendingEnable(true);
               hasChanged = true;
            }
         }
      }

      return hasChanged;
   }

   @Override
   public List<Future<Void>> handleHbrConnectionRefresh(UUID hbrServerUuid, String hbrServerName,
         boolean thumbprintChanged, CertificateThumbprint oldThumbprint, Queue<Future<Void>> completionQueue,
         VcServerView vcAdminView) {
      try {
         if (thumbprintChanged) {
            // The return value is ignored. The call runs before getPendingEnablementsForHbr, so
            // any pendingEnable flags it sets are already in place when that query runs.
            requestReenableForHbr(hbrServerUuid);
         }

         // Without a thumbprint change no removal tasks are computed, and the empty list schedules
         // nothing below.
         List<RemoveHbrThumbprintFromHostParams> hbrThumbprintRemovalTasks = Collections.emptyList();
         if (thumbprintChanged) {
            hbrThumbprintRemovalTasks = configHostAtHbrTasksCalculator.getPendingHbrThumbprintRemovals(hbrServerUuid,
                  hbrServerName, oldThumbprint);
         }

         List<EnableHostAtHbrParams> enableTasks = configHostAtHbrTasksCalculator
               .getPendingEnablementsForHbr(hbrServerUuid);
         List<RemoveHostFromHbrParams> removeHostFromHbrTasks = configHostAtHbrTasksCalculator
               .getPendingRemovalsForHbr(hbrServerUuid);

         // Submission order is enablements, then host removals, then thumbprint removals. The
         // returned list instead puts thumbprint removals first.
         List<Future<Void>> scheduledEnableTasks = enableHostOnHbrTaskScheduler.scheduleEnableTasks(enableTasks,
               completionQueue, vcAdminView);

         List<Future<Void>> scheduledRemoveHostFromHbrTasks = enableHostOnHbrTaskScheduler
               .scheduleRemoveHostFromHbrTasks(removeHostFromHbrTasks, completionQueue, vcAdminView);

         List<Future<Void>> scheduledHbrThumbprintRemovalTasks = enableHostOnHbrTaskScheduler
               .scheduleRemoveOfHbrThumbprintTasks(hbrThumbprintRemovalTasks, completionQueue, vcAdminView);

         List<Future<Void>> scheduledTasks = new ArrayList<>(scheduledHbrThumbprintRemovalTasks.size()
               + scheduledEnableTasks.size() + scheduledRemoveHostFromHbrTasks.size());
         scheduledTasks.addAll(scheduledHbrThumbprintRemovalTasks);
         scheduledTasks.addAll(scheduledEnableTasks);
         scheduledTasks.addAll(scheduledRemoveHostFromHbrTasks);

         return scheduledTasks;
      } catch (Exception e) {
         // Any exception from the flagging, calculation or scheduling is logged and turned into an
         // empty list. Futures of tasks already submitted before the failure are then not returned
         // to the caller.
         log.error("Failed to process connection refresh for VR server " + hbrServerUuid + ": " + e, e);
         return Collections.emptyList();
      }
   }
}
