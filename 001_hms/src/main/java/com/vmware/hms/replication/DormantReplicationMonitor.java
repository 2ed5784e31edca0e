/*
 * Periodically finds secondary groups whose first VM is in optimized-reprotect mode and has a
 * recovered VM, and disables their dormant replication once the configured time window has passed.
 * A scheduled task reads all groups, filters them, and handles each one under a per-group lock.
 * Handling a group means asking the local HBR manager to disable replication and waiting for that
 * task. Only a successful task then clears the group's dormant replication ID and the VM's
 * optimize-reprotect flag in the database.
 */
package com.vmware.hms.replication;

import com.vmware.hms.db.LocksManager;
import com.vmware.hms.db.entities.SecondaryGroupEntity;
import com.vmware.hms.db.entities.SecondaryVirtualMachineEntity;
import com.vmware.hms.db.repository.SecondaryGroupRepository;
import com.vmware.hms.net.ServerRegistryHms;
import com.vmware.hms.replication.utils.ConfigHelper;
import com.vmware.hms.util.VcTaskMonitor;
import com.vmware.jvsl.util.MoRef;
import com.vmware.vim.binding.vim.HbrManager;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.time.LocalDateTime;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.transaction.annotation.Transactional;

public class DormantReplicationMonitor {

   private static final Logger log = LoggerFactory.getLogger(DormantReplicationMonitor.class);

   /**
    * Minutes allowed after a VM's optimize-reprotect configured time before its dormant
    * replication is disabled. For example, a VM configured at 10:00 with a value of 30 becomes
    * eligible on the first pass after 10:30.
    */
   @Value("${reprotect-optimization-time-window-mins}")
   private int reprotectOptimizationTimeWindowMins;

   @Value("${reprotect-optimization-monitor-period-mins}")
   private int reprotectOptimizationMonitorPeriodMins;

   @Resource(name = "scheduledThreadPool")
   private ScheduledExecutorService scheduledThreadPool;

   @Autowired
   private SecondaryGroupRepository secondaryGroupRepository;

   @Autowired
   protected LocksManager lockManager;

   @Autowired
   private ServerRegistryHms serverRegistry;

   @PostConstruct
   private void startScheduler() {
      // The outer catch keeps the fixed-rate schedule alive, because an exception escaping one run
      // would suppress every later run. The first run starts immediately, and later runs follow
      // every reprotectOptimizationMonitorPeriodMins minutes.
      scheduledThreadPool.scheduleAtFixedRate(() -> {
         try {
            // Only the first secondary VM of each group is inspected. A group with an empty VM
            // list throws here, which ends the whole pass in the outer catch.
            getAllGroups().stream()
               .filter(group -> group.getSecondaryVirtualMachines().get(0).isOptimizeReprotect()
                  && group.getSecondaryVirtualMachines().get(0).getRecoveredVmMoId() != null)
               .forEach(group -> {
                  // The lock is taken before the try, so the finally only ever releases a token
                  // that was actually obtained. A failure to lock ends the pass in the outer
                  // catch.
                  String token =lockManager.lock(group.getMoValue());
                  SecondaryVirtualMachineEntity vm = group.getSecondaryVirtualMachines().get(0);

                  try {
                     MoRef vmMor = new MoRef(VirtualMachine.class, vm.getRecoveredVmMoId());
                     HbrManager hbrManager = serverRegistry.getLocalVcAdminView().getHbrManager();

                     if (vm.isOptimizeReprotect() &&
                        vm.getOptimizeReprotectConfiguredTime()
                           .plusMinutes(reprotectOptimizationTimeWindowMins).isBefore(LocalDateTime.now())) {
                        // Acts only when the group is configured and HBR still reports a dormant
                        // replication for the recovered VM. Otherwise nothing changes, and the
                        // group is checked again on the next pass.
                        if (group.isConfigured() && ConfigHelper.dormantReplicationExists(hbrManager, vmMor)) {
                           log.info("Disabling optimized reprotect mode for vm " + vm.getRecoveredVmMoId());

                           ManagedObjectReference taskRef = hbrManager.disableReplication(vmMor);
                           TaskInfo taskInfo = VcTaskMonitor.waitForCompletingTaskInfo(serverRegistry.getLocalVcAdminView(),
                              taskRef, "Disable replication for " + vmMor);

                           if (taskInfo.getState() == TaskInfo.State.success) {
                              // Database state is cleared only after the VC task succeeds. On
                              // failure the flag stays set, so the next pass tries again.
                              disableDormantReplication(group.getMoValue());
                           } else {
                              log.error("Failed to disable dormant replication for vm " + vm.getRecoveredVmMoId(),
                                 taskInfo.getError());
                           }
                        }
                     }
                  } catch (Exception e) {
                     log.error("Failed to disable dormant replication for vm " + vm.getRecoveredVmMoId(), e);
                  } finally {
                     lockManager.release(token);
                  }
            });
         } catch (Exception e) {
            log.error("Exception occurred during scheduled dormant replication monitoring.", e);
         }
      }, 0, reprotectOptimizationMonitorPeriodMins, TimeUnit.MINUTES);
   }

   /**
    * Loads every secondary group and touches each first secondary VM, which also throws for a
    * group that has no VMs.
    */
   @Transactional(readOnly = true)
   private List<SecondaryGroupEntity> getAllGroups() {
      List<SecondaryGroupEntity> result = secondaryGroupRepository.list();
      // Touch the first secondary VM so it is loaded while the transaction is open
      result.forEach(group -> group.getSecondaryVirtualMachines().get(0));
      return result;
   }

   /**
    * Re-reads the group by its MO value instead of reusing the entity from the scheduler pass. It
    * then clears the dormant replication ID and the first VM's optimize-reprotect flag.
    */
   @Transactional
   private void disableDormantReplication(String moValue) {
      SecondaryGroupEntity groupEntity = secondaryGroupRepository.find(moValue);

      groupEntity.setDormantReplicationId(null);
      groupEntity.getVirtualMachines().get(0).setOptimizeReprotect(false);
   }
}
