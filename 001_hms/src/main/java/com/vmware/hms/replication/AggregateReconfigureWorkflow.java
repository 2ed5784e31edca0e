/*
 * Runs one reconfiguration of a primary replication group as a task, holding a per-group lock from
 * LocksManager for the whole run. go() loads the group and its remote counterpart, marks both
 * sites' configuration state as in progress, validates the requested spec, and then applies it in
 * three stages. The stages are VM and disk changes, simple setting changes pushed to the secondary
 * site before the primary, and HBR server changes. The stages share the loaded group, the remote
 * group and a map of computed changes, so setup() must run before them. The outcome is written
 * back as an ok or error configuration state on both sites.
 */
package com.vmware.hms.replication;

import com.vmware.hms.HmsTaskManager;
import com.vmware.hms.NotInitializedException;
import com.vmware.hms.db.LocksManager;
import com.vmware.hms.db.entities.PrimaryGroupEntity;
import com.vmware.hms.db.repository.PrimaryGroupRepository;
import com.vmware.hms.fault.FaultFactory;
import com.vmware.hms.net.HmsServer;
import com.vmware.hms.net.HmsServerView;
import com.vmware.hms.net.ServerRegistryHms;
import com.vmware.hms.replication.reconfigure.GroupChange;
import com.vmware.hms.replication.reconfigure.hbr.PrimaryReconfigureHbrWorkflow;
import com.vmware.hms.replication.reconfigure.settings.PrimaryReconfigureSimpleSettingsWorkflow;
import com.vmware.hms.replication.utils.ConfigHelper;
import com.vmware.hms.replication.utils.GroupSpecDifferenceCalculator;
import com.vmware.hms.server.GroupFactory;
import com.vmware.hms.task.TaskRunnable;
import com.vmware.hms.updates.ChangeMonitor;
import com.vmware.hms.updates.ChangeRecord;
import com.vmware.hms.util.GroupMoRef;
import com.vmware.hms.vmcrypt.VMCryptConfigurer;
import com.vmware.jvsl.util.Exceptions;
import com.vmware.jvsl.util.MoRef;
import com.vmware.jvsl.util.VimTaskMonitor;
import com.vmware.vim.binding.hms.DatastorePath;
import com.vmware.vim.binding.hms.Group;
import com.vmware.vim.binding.hms.VirtualMachine;
import com.vmware.vim.binding.hms.fault.GroupNotConfiguredFault;
import com.vmware.vim.binding.hms.fault.HmsMethodFault;
import com.vmware.vim.binding.hms.fault.ReconfigureReplicationFault;
import com.vmware.vim.binding.hms.fault.VmRemoteReconfigurationFault;
import com.vmware.vim.binding.hms.remote.fault.HmsServerNotRegistered;
import com.vmware.vim.binding.vim.Task;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vim.fault.InvalidState;
import com.vmware.vim.binding.vim.fault.ReplicationVmConfigFault;
import com.vmware.vim.binding.vim.vm.ReplicationConfigSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Configurable
public class AggregateReconfigureWorkflow extends TaskRunnable {
   private static final Logger log = LoggerFactory.getLogger(AggregateReconfigureWorkflow.class);

   private final String groupName;
   private final String groupMoId;
   /**
    * Set by setup() and null until then; every later step reads it.
    */
   private PrimaryGroupImpl<Group.VcReplicationSpec> group;
   private final Group.VcReplicationSpec spec;
   private final boolean isAdminUser;
   /**
    * The group on the destination site, obtained in setup(); configuration state and remote
    * reconfigure calls go through it.
    */
   protected Group remoteGroup;
   protected HmsServerView remoteHms;

   /**
    * Keyed by change kind as built by buildChangesMap; filled in aggregateReconfigure() and read
    * by the stage methods, which therefore only work after it.
    */
   private Map<Class<? extends GroupChange>, List<GroupChange>> changesMap;
   /**
    * Share of the 100 percent task progress given to each completed stage; see updateProgress()
    * for a worked value.
    */
   private double progressPortion;
   private double progress = 0.0;

   @Autowired
   private ChangeMonitor changeMonitor;

   @Autowired
   private LocksManager locksManager;

   @Autowired
   private GroupFactory groupFactory;

   @Autowired
   private ServerRegistryHms serverRegistry;

   @Autowired
   private PrimaryGroupRepository primaryGroupRepository;

   @Autowired
   private VMCryptConfigurer vmCryptConfigurer;

   public AggregateReconfigureWorkflow(Group.VcReplicationSpec spec, String groupMoId, String groupName, boolean isAdminUser) {
      this.groupName = groupName;
      this.groupMoId = groupMoId;
      this.spec = spec;
      this.isAdminUser = isAdminUser;
   }

   @Override
   public void go() throws Exception {
      log.trace("Starting reconfiguration for group " + groupMoId);

      task.setStateRunning();

      // Stays null if lock() throws, so the finally block releases only a lock that was actually
      // taken.
      String lockToken = null;
      try {
         lockToken = locksManager.lock(groupMoId);

         // Must come first, because setting the in-progress state and validation both use group
         // and remoteGroup.
         setup();

         // Set the configuration state to 'inprogress' here and on the remote site.
         setReconfigureInProgress();

         // Validation runs after the in-progress state is set, so a spec that fails validation
         // still ends in the error state through the catch block below.
         validate();

         aggregateReconfigure();

         // Listeners are told of the group update before the configuration state becomes ok.
         changeMonitor.onObjectChange(new MoRef(Group.class, groupMoId),
                 ChangeRecord.ChangeType.update);

         log.trace("Completed reconfiguration job for group " + groupMoId);

         updateReconfigureSucceeded();
         task.setStateSuccess();

      } catch (Exception e) {
         // Records the error state on both sites before rethrowing. This call logs and swallows
         // its own failures, for example when setup() failed and group is still null, so the
         // exception thrown is always the one that started this path.
         updateReconfigureFailed(FaultFactory.unpackFault(e));

         String message = "Error while reconfiguring group " + groupMoId;
         log.error(message, e);

         // Callers always receive a ReconfigureReplicationFault, either e itself or a wrapper
         // around it.
         throw fixUpFault(e, message);

      } finally {
         if (lockToken != null) {
            locksManager.release(lockToken);
         }
      }
   }

   /**
    * Loads the primary group by its managed object ID and resolves the destination site's HMS as
    * an admin or user view, matching isAdminUser. The remote group comes from the loaded primary,
    * so the order of these assignments matters.
    */
   private void setup() throws HmsServerNotRegistered, ExecutionException, InterruptedException {
      group = (PrimaryGroupImpl<Group.VcReplicationSpec>) groupFactory.loadPrimaryGroup(groupMoId);
      remoteHms = getRemoteHmsView(group.getDestinationSiteUuid(), serverRegistry, isAdminUser);
      remoteGroup = group.getRemoteGroup(isAdminUser);
   }

   /**
    * Reloads the group and runs its checks in order: not committed to an image, a state that
    * allows reconfiguration, a valid spec, and valid VM datastores. Any failure propagates to go()
    * as an exception.
    */
   @Transactional(readOnly = true, rollbackFor = Exception.class)
   private void validate() throws Exception {
      group.loadPrimaryGroupTx(true);

      group.verifyNotCommittedToImage();

      // Check that the group is in a state that allows reconfiguration.
      group.checkStateForReconfiguration();

      // This will validate the reconfigure spec.
      group.validateReconfigSpec(spec, new PrimaryGroupImpl.ReconfigureSettings(true, isAdminUser, true));

      // Validate the datastores of the VMs in the spec.
      group.validateVmDatastores(spec);
   }

   /**
    * Compares the group's current spec with the requested one and groups the differences. Each of
    * the three stages is tried at most twice, and a stage that succeeds is skipped on the second
    * pass. Only the first exception is kept. If every stage has succeeded by the end of the second
    * pass, earlier failures are dropped and the method returns normally. For example, if
    * reconfigureVm fails on pass one and succeeds on pass two while the others succeed on pass
    * one, nothing is thrown.
    */
   public void aggregateReconfigure() throws Exception {
      Group.VcReplicationSpec currentSpec = group.currentSpecImpl();
      GroupSpecDifferenceCalculator calc = new GroupSpecDifferenceCalculator(currentSpec, spec);
      List<GroupChange> changes = calc.calculateSettingChanges();
      changesMap = buildChangesMap(changes);

      log.info("Reconfiguring for changes " + changesMap);
      // One share per distinct change kind plus one. For example, simple setting changes plus an
      // HBR server change give two keys, so each share is 100/3.
      progressPortion = 100d / (changesMap.size() + 1);

      Exception error = null;
      boolean reconfigureVm = false;
      boolean reconfigureSimpleSettings = false;
      boolean reconfigureHbrServer = false;

      // This allows each stage of reconfigure to retry one time.
      // If an individual stage succeeds, it will not be retried.
      for (int i = 0; i < 2; i++) {
         if (!reconfigureVm) {
            try {
               reconfigureVm();
               reconfigureVm = true;
            } catch (Exception e) {
               log.error("reconfigureVm phase FAILED", e);
               error = (error == null ? e : error);
            }
         }

         if (!reconfigureSimpleSettings) {
            try {
               reconfigureSimpleSettings();
               reconfigureSimpleSettings = true;
            } catch (Exception e) {
               log.error("reconfigureSimpleSettings phase FAILED", e);
               error = (error == null ? e : error);
            }
         }

         if (!reconfigureHbrServer) {
            try {
               reconfigureHbrServer();
               reconfigureHbrServer = true;
            } catch (Exception e) {
               log.error("reconfigureHbrServer phase FAILED", e);
               error = (error == null ? e : error);
            }
         }
      }

      // A null error means every stage succeeded on its first attempt.
      if (error == null) {
         return;
      }

      // If all the stages did not succeed after retrying, the operation has failed.
      if (!reconfigureVm || !reconfigureSimpleSettings || !reconfigureHbrServer) {
         // Just throw the first fault/error we come across.
         throw error;
      }
   }

   /**
    * Returns without touching either site when no SimpleSettingsChange was computed. Otherwise the
    * secondary site is reconfigured and its task awaited first, and only then is the primary-side
    * workflow run synchronously. A failure on the secondary therefore stops the stage before any
    * primary change is made.
    */
   private void reconfigureSimpleSettings() throws Exception {
      List<GroupChange> simpleChanges = changesMap.get(GroupChange.SimpleSettingsChange.class);
      if (simpleChanges == null) {
         log.info("There are no simple settings for reconfiguration");
         return;
      }

      GroupChange.SimpleSettingsChange[] simpleSettingChanges
              = simpleChanges.toArray(new GroupChange.SimpleSettingsChange[0]);
      log.info("Reconfiguring simple settings: " + simpleChanges);

      reconfigureSecondaryForChanges(simpleSettingChanges);

      PrimaryReconfigureSimpleSettingsWorkflow runnable =
              new PrimaryReconfigureSimpleSettingsWorkflow(simpleSettingChanges, groupMoId, groupName, isAdminUser);

      HmsTaskManager.runSyncTransientTask(runnable);

      // Progress advances only after both sites succeed, so a failed attempt that is later retried
      // is not counted twice.
      updateProgress();
   }

   /**
    * Reloads the group so the changes are applied on top of its latest spec. It then sends the
    * resulting spec, with freshly built ID specs, to the remote group and blocks until the remote
    * task finishes.
    */
   private void reconfigureSecondaryForChanges(GroupChange[] changes) throws Exception {
      log.debug("reconfigureSecondaryReplicationGroup begin");

      group.loadPrimaryGroupTx(true);
      Group.VcReplicationSpec currentSpec = group.currentSpecImpl();
      Group.VcReplicationSpec simpleSettingsSpec =
              GroupSpecDifferenceCalculator.applyChangesToSpec(changes, currentSpec);
      ManagedObjectReference taskMoRef
              = remoteGroup.remoteReconfigure(simpleSettingsSpec, buildIdSpecs());

      // waitSecondaryReconfigureTask uses remoteHms.createStub
      waitSecondaryReconfigureTask(taskMoRef);

      log.debug("reconfigureSecondaryReplicationGroup end");
   }

   /**
    * Builds the ID spec for the first VM of the requested spec only and returns it as a
    * one-element array. The VM's current replication config comes from the vCenter gateway. A
    * ReplicationVmConfigFault is turned into a rebuilt config by rebuildHbrFilterSpec, and any
    * other failure is wrapped in ExecutionException.
    */
   private Group.IdSpec[] buildIdSpecs() throws Exception {
      PrimaryGroupEntity entity = primaryGroupRepository.find(groupMoId);

      VirtualMachine.VcReplicationVmSpec hmsVm = spec.getVms()[0];

      ReplicationConfigSpec currentHbrFilterSpec;
      ManagedObjectReference vimVm = hmsVm.getVm();
      try {
         currentHbrFilterSpec =
                 serverRegistry.getAdminVcGateway(isAdminUser).getVmReplicationConfigSpec(vimVm);

      } catch (ReplicationVmConfigFault rvcf) {
         currentHbrFilterSpec = rebuildHbrFilterSpec(entity, vimVm, rvcf, serverRegistry, isAdminUser);

      } catch (Exception e) {
         throw new ExecutionException(e);
      }

      com.vmware.vim.binding.vim.VirtualMachine vm =
              serverRegistry.getAdminVcGateway().getVirtualMachine(hmsVm.getVm());
      DatastorePath vmx =
              serverRegistry.getAdminVcGateway().getVirtualMachineConfigFilePath(vm);
      // Overwrites the file name in the requested VM's config file location with the VMX name
      // vCenter reports now; this changes the spec object that the other stages also use.
      hmsVm.getConfigFileLocation().setFileName(vmx.getFileName());

      // The paused flag is taken from the secondary group, not from the primary.
      boolean isPausedOnSecondary = remoteGroup.isPaused();
      String replicationId = GroupMoRef.stripSuffix(groupMoId);
      ReplicationConfigSpec newHbrFilterSpec =
              ConfigHelper.buildReplicationConfigSpec(spec.settings.rpo,
                      spec.settings.quiesceGuestEnabled,
                      spec.settings.networkCompressionEnabled,
                      spec.settings.dataSetsReplicationEnabled,
                      hmsVm,
                      currentHbrFilterSpec,
                      replicationId,
                      isPausedOnSecondary);

      Group.IdSpec newIdSpec =
              ConfigHelper.buildIdSpecFromNewSpec(hmsVm, newHbrFilterSpec, serverRegistry, log, isAdminUser);

      // Encryption keys are set on the disk ID spec after it is built, using the full requested
      // spec.
      vmCryptConfigurer.setVMCryptEncryptionKeys(newIdSpec.getDiskIdSpec(), spec, isAdminUser);
      return new Group.IdSpec[] {newIdSpec};
   }

   /**
    * Polls the remote task through a stub created from the remote HMS view, which is why remoteHms
    * must already be set by setup(). Any end state other than success becomes a
    * VmRemoteReconfigurationFault carrying the group name, group ID and remote task ID. The remote
    * error is attached as its cause, and its cause message is empty when the remote task reported
    * no error.
    */
   private void waitSecondaryReconfigureTask(ManagedObjectReference taskMoRef) throws Exception {
      VimTaskMonitor taskMonitor = new VimTaskMonitor();
      Task remoteTask = remoteHms.createStub(Task.class, taskMoRef);
      taskMonitor.addTask(remoteTask);
      log.trace("Waiting for remoteReconfigure() task " + remoteTask);
      taskMonitor.waitForCompletion();
      TaskInfo.State remoteTaskState = taskMonitor.getState(remoteTask);
      Exception remoteTaskError = taskMonitor.getError(remoteTask);
      if (TaskInfo.State.success != remoteTaskState) {
         String remoteTaskMoId = remoteTask._getRef().getValue();

         String msg = "Reconfiguration task at remote site failed for replication group '" + groupName + "' (managed object ID: '" + groupMoId + "'): task '" + remoteTaskMoId + "'.";

         String causeMessage = remoteTaskError == null ? "" : remoteTaskError.getMessage();
         VmRemoteReconfigurationFault fault =
                 new VmRemoteReconfigurationFault(causeMessage, groupName, groupMoId, remoteTaskMoId);
         fault.setMessage(msg);
         fault.setFaultCause(remoteTaskError);
         Exceptions.logAsErrorAndThrow(log, msg, fault);
      }
   }

   /**
    * Only the replicationNotEnabled reason leads to a rebuild from the stored group entity through
    * ReconfigureJobImpl; every other reason is wrapped in ExecutionException. A reason string that
    * names no enum constant makes valueOf throw IllegalArgumentException.
    */
   public static ReplicationConfigSpec rebuildHbrFilterSpec(PrimaryGroupEntity entity, ManagedObjectReference vimVm, ReplicationVmConfigFault fault, ServerRegistryHms serverRegistry, boolean useAdminViews) throws GroupNotConfiguredFault, ExecutionException {
      ReplicationConfigSpec hbrFilterSpec;

      ReplicationVmConfigFault.ReasonForFault faultReason =
              ReplicationVmConfigFault.ReasonForFault.valueOf(fault.getReason());
      if (faultReason == ReplicationVmConfigFault.ReasonForFault.replicationNotEnabled) {
         // We lost all traces of replication, clean and recreate.
         hbrFilterSpec = ReconfigureJobImpl.rebuildHbrFilterSpec(entity, serverRegistry, useAdminViews, vimVm.getValue());

      } else {
         throw new ExecutionException(fault);
      }
      return hbrFilterSpec;
   }

   /**
    * With no HBR server change computed, a default change with a null server and the entity's
    * current scale-out flag is still run, so this stage always executes the HBR workflow. The
    * default list is local, so adding to it leaves changesMap unchanged.
    */
   private void reconfigureHbrServer() throws Exception {
      List<GroupChange> changes = changesMap.getOrDefault(GroupChange.HbrServerChange.class, new ArrayList<>());
      if (changes.isEmpty()) {
         // No HBR server change requested: use no new server and the current scale-out value.
         changes.add(new GroupChange.HbrServerChange(null, group.getEntity().isScaleOut()));
      }

      GroupChange.HbrServerChange[] hbrChanges = changes.toArray(new GroupChange.HbrServerChange[0]);

      // More than one change is rejected with an exception. The retry loop in aggregateReconfigure
      // then tries once more, and when that fails too the whole operation fails.
      if (hbrChanges.length > 1) {
         throw new IllegalArgumentException("More than 1 HBR servers changes detected");
      }

      PrimaryReconfigureHbrWorkflow runnable =
              new PrimaryReconfigureHbrWorkflow(groupMoId, groupName, hbrChanges[0].getValue(), hbrChanges[0].getScaleOut(),
                                                isAdminUser);

      // Here we need to switch the other site HBR information also.
      if (runnable.isUpdateOnSecondaryNeeded()) {
         // The secondary site is switched before the primary workflow runs, tagged with this
         // task's managed object ID.
         group.switchTargetSiteHbrServer(hbrChanges[0].getValue(), hbrChanges[0].getScaleOut(), task._getRef().getValue(), isAdminUser);
      }
      HmsTaskManager.runSyncTransientTask(runnable);
   }

   /**
    * Combines the group's current settings with the requested VMs, so only VM home and disk
    * changes are applied here; setting changes are left to the other stages.
    */
   private void reconfigureVm() throws Exception {
      group.loadPrimaryGroupTx(true);

      // Apply only the VM changes on top of the current group settings.
      Group.VcReplicationSpec vmChangesSpec =
              new Group.VcReplicationSpec(group.currentSpecImpl().getSettings(), spec.getVms());
      log.info("Reconfiguring disks and VM home: " + spec);

      group.doReconfigure(vmChangesSpec, new PrimaryGroupImpl.ReconfigureSettings(true, isAdminUser, false));
      updateProgress();
   }

   /**
    * Passes the changes and a freshly loaded current spec to applyChangesToSpec, then reconfigures
    * the primary group with currentSpec. A null or empty list does nothing.
    */
   private void reconfigureForChanges(List<GroupChange> changes) throws Exception {
      if (changes == null || changes.isEmpty()) {
         return;
      }
      // Re-load the current configuration, since it may have changed.
      group.loadPrimaryGroupTx(true);
      Group.VcReplicationSpec currentSpec = group.currentSpecImpl();
      GroupSpecDifferenceCalculator.applyChangesToSpec(changes.toArray(new GroupChange[0]), currentSpec);
      group.doReconfigure(currentSpec, new PrimaryGroupImpl.ReconfigureSettings(true, isAdminUser, false));
      updateProgress();
   }

   /**
    * Groups changes by kind. SimpleSettingsChange and HbrServerChange each get their own key, and
    * any other change falls under GroupChange.class. groupingBy creates keys only for kinds that
    * are present, so no list in the map is empty and an empty input gives an empty map.
    */
   public static Map<Class<? extends GroupChange>, List<GroupChange>>
   buildChangesMap(List<GroupChange> changes) {

      Function<GroupChange, Class<? extends GroupChange>> groupByClassfier =
              change -> {
                 if (change instanceof GroupChange.SimpleSettingsChange) {
                    return GroupChange.SimpleSettingsChange.class;
                 } else if (change instanceof GroupChange.HbrServerChange) {
                    return GroupChange.HbrServerChange.class;
                 } else {
                    return GroupChange.class;
                 }
              };

      return changes.stream().collect(Collectors.groupingBy(groupByClassfier));
   }

   /**
    * Marks the primary group in progress, then sends that state to the secondary together with the
    * version the primary returned.
    */
   @Transactional(propagation = Propagation.NEVER)
   private void setReconfigureInProgress() throws Exception {
      long primaryGroupVersion = setConfigurationStateInProgress();
      updateConfigurationStateOnSecondary(primaryGroupVersion, null);
   }

   private long setConfigurationStateInProgress() throws InvalidState {
      return group.setConfigurationStateAndErrorTx(Group.CommonInfo.ConfigurationState.inprogress, null);
   }

   /**
    * The secondary receives the primary's current state string, the primary's group version and
    * any error. The versioned status it returns is stored back on the primary, keeping both sites
    * in step.
    */
   private void updateConfigurationStateOnSecondary(long primaryGroupVersion, Exception configurationError) throws HmsMethodFault {
      Group.VersionedStatus newStatus =
              remoteGroup.remoteSetConfigurationState(new Group.VersionedConfigurationState(group.getConfigurationState().toString(), primaryGroupVersion),
                                                      configurationError);
      // Update the primary group with the status returned by the secondary.
      group.secondaryGroupStatusChanged(new VersionedGroupStatus(newStatus));
   }

   @Transactional(propagation = Propagation.NEVER)
   private void updateReconfigureSucceeded() throws Exception {
      long primaryGroupVersion = setConfigurationStateOk();
      updateConfigurationStateOnSecondary(primaryGroupVersion, null);
   }

   private long setConfigurationStateOk() throws InvalidState {
      return group.setConfigurationStateAndErrorTx(Group.CommonInfo.ConfigurationState.ok, null);
   }

   /**
    * Failures while recording the error are only logged, so the exception that started the failure
    * path is the one go() rethrows.
    */
   @Transactional(propagation = Propagation.NEVER)
   private void updateReconfigureFailed(Exception ex) {
      try {
         long primaryGroupVersion = setConfigurationStateError(ex);
         updateConfigurationStateOnSecondary(primaryGroupVersion, ex);

      } catch (Exception eex) {
         log.warn("Failed setting group configuration error state", eex);
      }
   }

   private long setConfigurationStateError(Exception ex) throws InvalidState {
      return group.setConfigurationStateAndErrorTx(Group.CommonInfo.ConfigurationState.error, ex);
   }

   /**
    * Admin callers get the server's admin view; all others get its user view.
    */
   protected static HmsServerView getRemoteHmsView(UUID destinationSiteUuid,
                                                   ServerRegistryHms serverRegistry,
                                                   boolean isAdminUser)
           throws HmsServerNotRegistered, NumberFormatException, NotInitializedException, InterruptedException,
           ExecutionException {
      HmsServer hmsServer = serverRegistry.getHmsServer(destinationSiteUuid);
      return isAdminUser ? (HmsServerView) hmsServer.getAdminView() : hmsServer.getUserView();
   }

   /**
    * A ReconfigureReplicationFault passes through unchanged. Otherwise a new one is built. Its
    * original message comes from getOriginalMessage for an HmsMethodFault, or from getMessage
    * otherwise. Its message is the given text, and its cause is the unpacked fault.
    */
   protected ReconfigureReplicationFault fixUpFault(Exception e, String message) {
      ReconfigureReplicationFault fault;

      if (e instanceof ReconfigureReplicationFault) {
         fault = (ReconfigureReplicationFault) e;
      } else {
         String originalMsg = e instanceof HmsMethodFault ? ((HmsMethodFault) e).getOriginalMessage() : e.getMessage();
         fault = new ReconfigureReplicationFault(originalMsg, groupName, groupMoId);
         fault.setMessage(message);
         fault.setFaultCause(FaultFactory.unpackFault(e));
      }
      return fault;
   }

   /**
    * Adds one share to the running total and reports it truncated to an integer; with shares of
    * 100/3 the reports are 33 and then 66.
    */
   private void updateProgress() {
      task.updateProgress((int) (progress += progressPortion));
   }
}
