/*
 * Runs a reconfiguration of a secondary replication group as a task. It refreshes the group's
 * stored spec, computes the setting changes between that spec and the requested one, and groups
 * them by change class. Simple-setting changes run first as a nested synchronous task, then the
 * requested VMs are applied. Task progress advances after each applied step. Any failure is
 * unpacked into a fault, and HBR faults are converted using the datastore info and the requested
 * group name.
 */
package com.vmware.hms.replication;

import com.vmware.hms.HmsException;
import com.vmware.hms.HmsTaskManager;
import com.vmware.hms.fault.FaultFactory;
import com.vmware.hms.fault.HbrFaultConverter;
import com.vmware.hms.net.HbrBrokerService;
import com.vmware.hms.replication.reconfigure.GroupChange;
import com.vmware.hms.replication.reconfigure.settings.SecondaryReconfigureSimpleSettingsWorkflow;
import com.vmware.hms.replication.utils.GroupSpecDifferenceCalculator;
import com.vmware.hms.task.TaskRunnable;
import com.vmware.vim.binding.hms.Group;
import com.vmware.vim.binding.hms.Group.VcReplicationSpec;
import com.vmware.vim.binding.hms.fault.InvalidTargetDiskUuid;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;

@Configurable
public class SecondaryAggregateReconfigureWorkflow extends TaskRunnable {

   protected final Logger log = LoggerFactory
         .getLogger(SecondaryAggregateReconfigureWorkflow.class);

   private final SecondaryGroupImpl<?, ?> group;
   private final Group.VcReplicationSpec spec;
   private final Group.IdSpec[] idSpec;

   /**
    * Filled by aggregateReconfigure before reconfigureSimpleSettings reads it, so those two calls
    * must keep that order.
    */
   private Map<Class<? extends GroupChange>, List<GroupChange>> changesMap;

   private double progressPortion;
   private double progress = 0.0d;

   @Autowired
   private DatastoreInfoMap datastoreInfoMap;

   @Autowired
   private GroupSpecValidator groupSpecValidator;

   @Autowired
   private HbrBrokerService hbrBrokerService;

   public SecondaryAggregateReconfigureWorkflow(Group.VcReplicationSpec spec,
         Group.IdSpec[] idSpec, SecondaryGroupImpl<?, ?> group) {
      this.spec = spec;
      this.idSpec = idSpec;
      this.group = group;
   }

   @Override
   public void go() throws Exception {
      // Read outside the try, so a failure here skips the fault unpacking and conversion below.
      String groupMoId = group._getRef().getValue();

      log.trace("Remote reconfigure replication with spec: " + spec);
      task.setStateRunning();

      try {
         prefetchEntities();
         validate();
         aggregateReconfigure();

         log.trace("Completed reconfiguration job for group " + groupMoId);
         task.setStateSuccess();
      } catch (Exception e) {
         log.error("Failed to reconfigure replication with spec: " + spec, e);
         // Unwrap an InvalidTargetDiskUuid fault carried by an HmsException
         if (e instanceof HmsException) {
            Throwable cause = e.getCause();
            if (cause instanceof InvalidTargetDiskUuid) {
               e = (InvalidTargetDiskUuid) cause;
            }
         }
         // After the unwrap above, an InvalidTargetDiskUuid reaches unpackFault directly rather
         // than inside its HmsException wrapper.
         Exception fault = FaultFactory.unpackFault(e);
         if (HbrFaultConverter.isHbrFault(fault)) {
            throw HbrFaultConverter.convertHbrFault(datastoreInfoMap, fault,
                  spec.getSettings().getName());
         } else {
            throw fault;
         }
      }
   }

   /**
    * Must run before aggregateReconfigure, which diffs against currentSpecImpl and would otherwise
    * compare with a stale spec.
    */
   private void prefetchEntities() {
      // Current secondary spec should be refreshed.
      group.loadSecondaryGroup();
   }

   private void validate() throws Exception {
   }

   private void aggregateReconfigure() throws Exception {
      VcReplicationSpec currentSpec = group
            .currentSpecImpl();
      GroupSpecDifferenceCalculator calc = new GroupSpecDifferenceCalculator(
            currentSpec, spec);
      List<GroupChange> changes = calc.calculateSettingChanges();

      changesMap = AggregateReconfigureWorkflow.buildChangesMap(changes);

      // One share per change class plus one; with two change classes each share is 100 / 3, about
      // 33.33.
      progressPortion = 100.0 / (changesMap.size() + 1);

      reconfigureSimpleSettings();
      reconfigureVm();
   }

   private void reconfigureSimpleSettings() throws Exception {
      List<GroupChange> simpleChanges = changesMap
            .get(GroupChange.SimpleSettingsChange.class);
      // With no simple-setting changes, no nested task runs and progress is not advanced for this
      // step.
      if (simpleChanges == null) {
         return;
      }

      log.info("Reconfiguring simple settings: " + simpleChanges);
      SecondaryReconfigureSimpleSettingsWorkflow runnable = new SecondaryReconfigureSimpleSettingsWorkflow(
            simpleChanges.toArray(new GroupChange.SimpleSettingsChange[] {}),
            group, hbrBrokerService);

      // Runs synchronously, so the settings changes finish before reconfigureVm reads the group's
      // current settings.
      HmsTaskManager.runSyncTransientTask(runnable);
      updateProgress();
   }

   private void reconfigureVm() throws Exception {
      // Pairs the group's current settings, read after the simple-settings step, with the
      // requested VMs, so doReconfigure receives only VM changes against settings it already
      // holds.
      VcReplicationSpec vmChangesSpec = new VcReplicationSpec(group
            .currentSpecImpl().getSettings(), spec.getVms());

      log.info("Reconfiguring disks and VM home: " + vmChangesSpec);
      group.doReconfigure(vmChangesSpec, idSpec);
      updateProgress();
   }

   private void updateProgress() {
      progress += progressPortion;
      // The cast truncates, so a progress of 33.33 is reported as 33.
      task.updateProgress((int) progress);
   }

}
