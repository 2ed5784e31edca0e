/*
 * Finds primary groups flagged for net encryption reconfiguration and queues one sync per group.
 * Callers enter through init (passing a null hbrsrv uuid) or syncNetEncryptedReplications (passing
 * a checked uuid). Both load group ids from the repository and hand the list to syncReplications.
 * That method loops over the ids on a pool thread, calling scheduleSync. scheduleSync takes a lock
 * keyed on the group id and runs a named task that reloads the group, switches its target site hbr
 * server, reconfigures the local filter and then clears the entity's configure flag.
 */
package com.vmware.hms.net.impl.hbr;

import com.vmware.hms.HmsTaskManager;
import com.vmware.hms.db.LocksManager;
import com.vmware.hms.db.entities.HbrServerInfoEntity;
import com.vmware.hms.db.entities.PrimaryGroupEntity;
import com.vmware.hms.db.repository.HbrServerInfoRepository;
import com.vmware.hms.db.repository.PrimaryGroupRepository;
import com.vmware.hms.replication.PrimaryGroupImpl;
import com.vmware.hms.server.GroupFactory;
import com.vmware.hms.task.ExecutorSelector;
import com.vmware.hms.task.TaskRunnable;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

public class HbrNetEncriptionSynchronizer {

   private static final Logger LOG = LoggerFactory
      .getLogger(HbrNetEncriptionSynchronizer.class);

   @Autowired
   private PrimaryGroupRepository primaryGroupRepository;

   @Autowired
   private HbrServerInfoRepository hbrServerInfoRepository;

   @Autowired
   private GroupFactory groupFactory;

   @Autowired
   private HmsTaskManager taskManager;

   @Autowired
   private LocksManager locksManager;

   @Autowired
   private ExecutorService threadPool;

   @Autowired
   protected ExecutorSelector executorSelector;

   /**
    * Sync all net encrypted replications
    */
   public void init() {
      LOG.info("Synchronize all net encrypted replications");
      final List<String> groupsToReconfigure =
         loadGroupsToConfigureNetEncryption(null);
      syncReplications(groupsToReconfigure);
   }

   /**
    * Sync all replications mapped to a given hbrsrv uuid
    * 
    * @param hbrUuid
    */
   public void syncNetEncryptedReplications(String hbrUuid) {
      LOG.info("Synchronize net encrypted replications for hbrsrv [" + hbrUuid
         + "]");

      // The uuid is checked before any groups are read, so an unknown uuid raises InvalidArgument
      // to the caller and nothing is scheduled.
      HbrServerInfoEntity hbrInfoEntity = loadHbrServerInfo(hbrUuid);
      if (hbrInfoEntity == null) {
         LOG.error("Failed to find hbr info for hbrsrv [" + hbrUuid + "]");
         throw new InvalidArgument("hbrUuid");
      }

      List<String> groupsToReconfigure =
         loadGroupsToConfigureNetEncryption(hbrUuid);
      syncReplications(groupsToReconfigure);
   }

   /**
    * Syncs all replications with given group ids. At the moment we do not check
    * if the specified hbrsrv is the one mapped to the Replications.
    * 
    * @param groupsToReconfigure
    */
   private void
      syncReplications(final List<String> groupsToReconfigure) {
      LOG.debug("Synchronize net encrypted replications: "
         + groupsToReconfigure.size());
      // An empty list returns here, so no pool task is submitted.
      if (groupsToReconfigure.isEmpty()) {
         return;
      }

      // The loop runs on a pool thread, so the caller returns at once; each scheduleSync only
      // queues locked work and does not wait for it.
      threadPool.execute(new Runnable() {

         @Override
         public void run() {
            for (String groupId : groupsToReconfigure) {
               scheduleSync(groupId);
            }
         }
      });
   }

   /**
    * Schedules the sync of hbrsrv with primary group.
    * 
    * @param groupId
    */
   public void scheduleSync(final String groupId) {
      Executor moveToExecutor = executorSelector.select("move-to");
      // The lock key is the group id, so syncs of one group run one after another with other
      // locked work on that id; the first string only labels the locked action.
      locksManager.asyncExecuteLocked(
         "HbrNetEncriptionSynchronizer.scheduleSync(" + groupId + ")",
         groupId, () -> {
            TaskRunnable synchronizeEncryptionTask =
               new TaskRunnable() {

                  @Override
                  public void go() throws Exception {
                     PrimaryGroupImpl<?> group =
                        (PrimaryGroupImpl<?>) groupFactory
                           .loadPrimaryGroup(groupId);
                     // The group may have been removed after its id was listed, so a missing group
                     // only logs a warning.
                     if (group == null) {
                        LOG.warn(
                           "Failed to find primary group for " + groupId);
                        return;
                     }

                     // The flag is checked again inside the lock, so a second sync queued for the
                     // same group does nothing once the first has cleared the flag.
                     if (group.getEntity().getConfigureHbrManager()) {
                        group.switchTargetSiteHbrServerAndReconfigureLocalSiteHbrFilter(
                           null, false);

                        // The flag is cleared only after the switch returns normally; if the
                        // switch throws, the flag stays set.
                        unsetConfigureHbrManager(groupId);
                     }
                  }

                  @Override
                  protected String getTaskInfo() {
                     return super.getTaskInfo() + "; groupMoId: " + groupId;
                  }
               };

            // runSyncTaskBuilder runs the task under the task manager, and getTaskInfo adds the
            // group id to its description.
            taskManager.runSyncTaskBuilder(synchronizeEncryptionTask)
               .name("Synchronize net encryption").run();
         }, moveToExecutor);
   }

   @Transactional(readOnly = true)
   HbrServerInfoEntity loadHbrServerInfo(final String hbrUuid) {
      return hbrServerInfoRepository.find(hbrUuid);
   }

   @Transactional(readOnly = true)
   private List<String> loadGroupsToConfigureNetEncryption(
      final String hbrUuid) {
      return primaryGroupRepository
         .findGroupIdsToConfigureNetEncryption(hbrUuid);
   }

   @Transactional
   private void unsetConfigureHbrManager(final String groupId) {
      PrimaryGroupEntity groupEntity =
         primaryGroupRepository.find(groupId);
      // The flag is changed on the loaded entity inside a transaction; there is no explicit save
      // call.
      groupEntity.setConfigureHbrManager(false);
   }
}
