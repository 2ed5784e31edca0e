/*
 * Implements the source-side (primary) half of a replication group. It validates and runs
 * reconfiguration of the group's replication spec, checks that the group is neither recovered nor
 * being recovered, and moves the group to another HBR server on the destination site. A move first
 * asks the remote secondary group to switch or auto-assign its HBR server and waits for that
 * remote task. It then copies the chosen server onto the local datastore infos, refreshes the MSCS
 * cache and reconfigures the local replication filter. Most methods reload the persisted entity
 * through loadPrimaryGroupTx before reading it, and failures are recorded on an HmsTask and pushed
 * to the remote group as an error state.
 */
package com.vmware.hms.replication;
import com.vmware.hms.HmsException;
import com.vmware.hms.HmsTask;
import com.vmware.hms.HmsTaskManager;
import com.vmware.hms.NotInitializedException;
import com.vmware.hms.db.entities.HbrServerInfoEntity;
import com.vmware.hms.db.entities.PrimaryGroupEntity;
import com.vmware.hms.fault.FaultFactory;
import com.vmware.hms.net.HmsServer;
import com.vmware.hms.net.HmsServerView;
import com.vmware.hms.replication.utils.ConfigHelper;
import com.vmware.hms.task.TaskRunnable;
import com.vmware.hms.util.GroupMoRef;
import com.vmware.hms.util.ManagedObjectNameAndReference;
import com.vmware.jvsl.util.MoRef;
import com.vmware.jvsl.util.VimTaskMonitor;
import com.vmware.vim.binding.hms.Group;
import com.vmware.vim.binding.hms.PrimaryGroup;
import com.vmware.vim.binding.hms.SecondaryGroup;
import com.vmware.vim.binding.hms.VirtualMachine;
import com.vmware.vim.binding.hms.fault.GroupMoveToFault;
import com.vmware.vim.binding.hms.fault.GroupNotConfiguredFault;
import com.vmware.vim.binding.hms.fault.HmsMethodFault;
import com.vmware.vim.binding.hms.fault.HmsRuntimeFault;
import com.vmware.vim.binding.hms.fault.InvalidGroupState;
import com.vmware.vim.binding.hms.fault.ReconfigureReplicationFault;
import com.vmware.vim.binding.hms.fault.VmMoveToFault;
import com.vmware.vim.binding.hms.fault.recovery.AlreadyRecoveredFault;
import com.vmware.vim.binding.hms.fault.recovery.OngoingRecoveryFault;
import com.vmware.vim.binding.hms.remote.fault.HmsServerNotRegistered;
import com.vmware.vim.binding.vim.Task;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vim.fault.InvalidState;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.NotImplemented;
import com.vmware.vim.vmomi.core.Future;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * preConstruction=true makes Spring fill the autowired fields before the constructor body runs, so
 * taskManager and groupSpecValidator are already set during construction. reconfigure casts
 * incoming specs to S unchecked, and reconfigureInternal then casts them to
 * Group.VcReplicationSpec, so callers must in practice pass a VcReplicationSpec.
 */
@Configurable(preConstruction=true)
public abstract class PrimaryGroupImpl<S extends Group.Spec>
         extends AbstractGroup<PrimaryGroupEntity>
         implements PrimaryGroup {
   protected static final Logger log =
         LoggerFactory.getLogger(PrimaryGroupImpl.class);

   /**
    * Site the group replicates to; used for spec validation, the scale-out feasibility check and
    * the remote site name lookup.
    */
   protected final UUID destinationSiteUuid;

   /**
    * Runs the asynchronous reconfigure and move tasks built in this class.
    */
   @Autowired
   protected HmsTaskManager taskManager;

   /**
    * Compares a new spec against the stored one and reports disabled datastores of a VM spec.
    */
   @Autowired
   private GroupSpecValidator groupSpecValidator;

   /**
    * Immutable bundle of reconfigure flags; validateReconfigSpec forwards isAdminUser and
    * validateSimpleSpecSettings to the validator.
    */
   static class ReconfigureSettings {
      final boolean internalLocking;
      final boolean isAdminUser;
      final boolean validateSimpleSpecSettings;

      ReconfigureSettings(boolean internalLocking, boolean isAdminUser,
               boolean validateSimpleSpecSettings) {
         this.internalLocking = internalLocking;
         this.isAdminUser = isAdminUser;
         this.validateSimpleSpecSettings = validateSimpleSpecSettings;
      }
   }

   /**
    * MANDATORY propagation means the caller must already hold a transaction, or Spring refuses the
    * call. A null configSpec skips validation entirely; otherwise the entity is reloaded so the
    * new spec is compared against the currently stored spec rather than an older in-memory copy.
    */
   @Transactional(propagation=Propagation.MANDATORY)
   public void validateReconfigSpec(Group.VcReplicationSpec configSpec,
         ReconfigureSettings reconfigureSettings)
         throws HmsException, GroupNotConfiguredFault {
      if (configSpec != null) {
         loadPrimaryGroupTx();

         Group.VcReplicationSpec curSpec = ((PrimaryGroupEntity) entity).getSpec();
         groupSpecValidator.validateVcReplicationSpec(curSpec,
               configSpec, destinationSiteUuid,
               reconfigureSettings.validateSimpleSpecSettings,
               reconfigureSettings.isAdminUser);
      }
   }

   public void validateVmDatastores(Group.VcReplicationSpec spec)
         throws ReconfigureReplicationFault {

      // Only the first VM of the spec is inspected, so the spec must hold at least one VM.
      VirtualMachine.VcReplicationVmSpec vmSpec = spec.getVms()[0];
      Set<String> vmDatastoreMoIds =
            groupSpecValidator.getDisabledVmDatastoresMoIds(vmSpec);
      // Null and an empty set both mean no disabled datastore, and the method returns quietly.
      // Otherwise the logged and thrown fault carries the group's name and moid; for example a set
      // holding ds-12 ends the message with "disabled datastore(s) '[ds-12]'".
      if (vmDatastoreMoIds != null && vmDatastoreMoIds.size() > 0) {
         String faultMsg =
               new StringBuilder()
                     .append("Failed to reconfigure replication for vm '")
                     .append(vmSpec.getVm())
                     .append("' due to disabled datastore(s) '")
                     .append(vmDatastoreMoIds).append("'").toString();
         log.error(faultMsg);
         throw new ReconfigureReplicationFault(faultMsg,
               entity.getName(), entity.getMoValue());
      }
   }

   public UUID getDestinationSiteUuid() {
      return destinationSiteUuid;
   }

   @Override
   public void reconfigure(Group.Spec spec, Future<ManagedObjectReference> fTask) {
      // User-facing entry point: it passes true for internalLocking and false for isAdminUser, and
      // discards the returned HmsTask because the outcome reaches the caller through fTask.
      reconfigureInternal((S) spec, fTask, true, false);
   }

   /**
    * rollbackFor makes throwing this checked fault mark the transaction for rollback. The fault is
    * thrown only when the stored configuration state is exactly recovered.
    */
   @Transactional(readOnly = true, rollbackFor = AlreadyRecoveredFault.class)
   public void checkNotRecovered() throws AlreadyRecoveredFault {
      loadPrimaryGroupTx();

      if (((PrimaryGroupEntity) entity).getConfigurationState() == Group.CommonInfo.ConfigurationState.recovered) {
         throw new AlreadyRecoveredFault("Test reconfigure failed as group is in recovered state");
      }
   }

   /**
    * The local HBR server is taken from the first attached datastore info, so the group must have
    * at least one. A recovery in progress is recognised by that server holding the group's numeric
    * id, which getLongFromMoid derives from the group moid.
    */
   @Transactional(readOnly = true, rollbackFor = OngoingRecoveryFault.class)
   public void checkNotRecovering() throws AlreadyRecoveredFault, OngoingRecoveryFault {
      loadPrimaryGroupTx();

      HbrServerInfoEntity localHbrServer =
            (HbrServerInfoEntity) ((PrimaryGroupEntity) entity).getAttachedVmDatastoreInfos()
                  .iterator().next()
                  .getHbrServerInfo();
      long groupId = getLongFromMoid(_getRef().getValue());
      if (localHbrServer.containsVrGroup(groupId)) {
         throw new OngoingRecoveryFault("Test reconfigure failed as group is in recovering state");
      }
   }

   /**
    * Recovered is checked before recovering, so a group matching both reports
    * AlreadyRecoveredFault. Each check reloads the entity on its own.
    */
   @Transactional(readOnly = true)
   public void checkStateForReconfiguration() throws AlreadyRecoveredFault, OngoingRecoveryFault {
      // Check if not already recovered
      checkNotRecovered();

      // Check if not recovering
      checkNotRecovering();
   }

   /**
    * patchVcSpec works on the caller's spec object before the workflow is built from it. The task
    * is queued on the "reconfigure" executor and returned at once, with the replicated VM as its
    * target object.
    */
   public HmsTask reconfigureInternal(S spec, Future<ManagedObjectReference> fTask,
         boolean internalLocking, boolean isAdminUser) {
      ConfigHelper.patchVcSpec((Group.VcReplicationSpec) spec);

      TaskRunnable task = new AggregateReconfigureWorkflow((Group.VcReplicationSpec) spec, _getRef()
            .getValue(), getGroupName(), isAdminUser);
      return taskManager.runTaskBuilder(task)
            .name("Reconfigure")
            .typeId("ReconfigureReplicationTask")
            .targetVcObject(safeGetReplicatedVmRef())
            .future(fTask)
            .executorId("reconfigure")
            .run();
   }

   /**
    * Unlike reconfigureInternal, this hands the task built by createReconfigureTask to
    * runSyncTransientTask with a null future, so no caller future is completed. Exceptions from
    * that run propagate to the caller. The debug line logs the whole spec as formatted by
    * ConfigHelper.Strings.
    */
   public void doReconfigure(Group.VcReplicationSpec spec, ReconfigureSettings reconfigureSettings)
         throws Exception {
      String groupMoId = _getRef().getValue();
      log.debug(new StringBuilder().append("Reconfigure for group ").append(groupMoId)
            .append(" called with ")
            .append(ConfigHelper.Strings.getInstance().toString(spec)).toString());
      HmsTaskManager.runSyncTransientTask(createReconfigureTask((S) spec, null,
            reconfigureSettings));
   }

   @Override
   public void moveTo(final ManagedObjectReference newHbrServer,
         Future<ManagedObjectReference> fMoveToTask) {
      // The task body reloads the entity, takes the group lock with a 10 second limit, and then
      // switches servers, reading the LWD encryption flag from the freshly loaded entity. The
      // finally block returns the token to lockManager whatever the switch does.
      final TaskRunnable moveGroupTask = new TaskRunnable() {

         @Override
         public void go() {
            log.info("'Move group' task created successfully for group "
                  + _getRef().getValue());
            loadPrimaryGroupTx();
            String lockToken = null;
            try {
               lockToken = lock(10L, TimeUnit.SECONDS);
               switchTargetSiteHbrServerAndReconfigureLocalSiteHbrFilterWithTask(newHbrServer, task, false,
                     ((PrimaryGroupEntity) entity).getLwdEncryption());
            } finally {
               lockManager.release(lockToken);
            }
         }

         // Adds the group moid and the requested server to the task description.
         @Override
         protected String getTaskInfo() {
            return new StringBuilder(super.getTaskInfo())
                  .append("; groupMoId: ").append(_getRef().getValue())
                  .append("; newHbrServer: ").append(newHbrServer)
                  .toString();
         }
      };
      // Queued on the "move-to" executor; fMoveToTask receives the task reference.
      taskManager.runTaskBuilder(moveGroupTask)
            .name("Move group")
            .typeId("MoveToVrServerTask")
            .targetVcObject(safeGetReplicatedVmRef())
            .future(fMoveToTask)
            .executorId("move-to")
            .run();
   }

   /**
    * The order is fixed: the destination must already use the new server before the sync step
    * runs, because that step reads back whichever server the remote group reports. A null taskId
    * is forwarded as is to the remote move.
    */
   @Transactional(rollbackFor = Exception.class)
   private List<ManagedObjectNameAndReference> switchTargetSiteHbrServerAndReconfigureLocalSiteHbrFilter(
            ManagedObjectReference newHbrServer, String taskId,
            boolean isAdminView, boolean useLwdEncryption) throws Exception {
      // Switch the HBR server on the target site
      switchTargetSiteHbrServer(newHbrServer, null, taskId, isAdminView);

      // Update the source site from the target site and configure the filter on the source site
      return syncSourceSiteConfigFromTargetSiteAndReconfigureHbrFilter(useLwdEncryption);
   }

   /*
    * Updates source site VmDatastoreInfo with setHbrServerAndUser, updates
    * the MSCS info' cached view on the source site and reconfigures the
    * filter that targeting the local site
    */
   public void syncSourceSiteConfigFromTargetSiteAndReconfigureHbrFilterWithTask(
         HmsTask task, boolean useLwdEncryption) {
      // Handles success and failure the same way as
      // switchTargetSiteHbrServerAndReconfigureLocalSiteHbrFilterWithTask. It skips the remote
      // switch and the recovered and recovering checks, so it only realigns the local side with
      // the server the destination already uses.
      task.setStateRunning();
      try {
         List<ManagedObjectNameAndReference> failedVms =
               syncSourceSiteConfigFromTargetSiteAndReconfigureHbrFilter(useLwdEncryption);
         // A non-empty list means some VMs failed while the call itself returned. The task then
         // fails with a VmMoveToFault whose message lists the names as joined by ConfigHelper.
         if (!failedVms.isEmpty()) {
            String failedVmNames = ConfigHelper.getVmNamesListAsString(failedVms);
            String message =
                  new StringBuilder().append(
                        "Move replication group failed for virtual machines: ")
                        .append(failedVmNames).append(".").toString();
            VmMoveToFault fault = new VmMoveToFault(null, failedVmNames);
            fault.setMessage(message);
            setTaskFailed(fault, task);
         }
         else {
            task.setStateSuccess();
         }
      }
      catch (Exception ex) {
         String message = "Unable to move replication group to a new VR Server.";
         log.error(message, ex);
         // Any thrown exception is wrapped, as the cause, in a GroupMoveToFault built by
         // FaultFactory.
         HmsMethodFault fault =
               (HmsMethodFault) FaultFactory.newMethodFault(GroupMoveToFault.class,
                     message, ex);
         // Persisting the failed state can itself throw; that is only logged, so this method never
         // throws to its caller.
         try {
            setTaskFailed(fault, task);
         }
         catch (Exception e) {
            log.error("Could not persist HmsTask.", e);
         }
      }
   }

   /*
    * Updates source site VmDatastoreInfo with setHbrServerAndUser, updates
    * the MSCS info' cached view on the source site and reconfigures the
    * filter that targeting the local site
    */
   @Transactional(rollbackFor = Exception.class)
   private List<ManagedObjectNameAndReference> syncSourceSiteConfigFromTargetSiteAndReconfigureHbrFilter(
         final boolean useLwdEncryption) throws Exception {
      // Reload so the datastore info list used below is current.
      loadPrimaryGroupTx();

      // Read the HBR server that the target site uses
      ManagedObjectReference targetHbrServerRef = getUserRemoteGroup().getInfo()
            .getSiteAndHbrServers()[0].getHbrServerMapping().getHbrServer();

      // Port of this site's HMS replication endpoint, passed to the MSCS cache update.
      int localHbrServerNetworkPort =
            hmsServerRegistry.getHmsReplicationPort();

      // The server named by the remote group's first site-and-server entry is looked up locally by
      // moid and written onto every VM datastore info of the group.
      HbrServerInfoEntity targetHbrServer = hbrManager.getByMoid(targetHbrServerRef.getValue());
      // Update HbrServerInfo with the exact target HBR server
      hbrManager.setHbrServerAndUser(((PrimaryGroupEntity) entity).getVmDatastoreInfos(),
            targetHbrServer);

      // Update cached view for MSCS info
      try {
         // Uses the target server's admin and replication-user credentials and the group's numeric
         // id. A failure is logged and rethrown, so the filter is not reconfigured and, with
         // rollbackFor Exception, the transaction rolls back.
         hbrManager.updateMscsInfoOnHbrCache(((PrimaryGroupEntity) entity).getVmDatastoreInfos(),
               targetHbrServer, targetHbrServer.getAdminName(),
               targetHbrServer.getAdminPassword(),
               targetHbrServer.getReplicationVcGroupUser(),
               targetHbrServer.getReplicationVcGroupPassword(),
               getLongFromMoid(_getRef().getValue()),
               localHbrServerNetworkPort, true);
      }
      catch (Exception e) {
         log.error("Failed to update MSCS cached info on local site", e);
         throw e;
      }

      // Configure the filter on the source site
      return reconfigureHbrFilter(targetHbrServer, useLwdEncryption);
   }

   /*
    * Reconfigures the filter that targeting the local site
    */
   @Transactional(rollbackFor = Exception.class)
   private List<ManagedObjectNameAndReference> reconfigureHbrFilter(
         HbrServerInfoEntity targetHbrServerEntity,
         final boolean useLwdEcryption) throws Exception {
      // VMs whose filter could not be reconfigured; an empty list means every VM succeeded.
      List<ManagedObjectNameAndReference> failedVms;

      long localHbrServerNetworkPort =
            hmsServerRegistry.getHmsReplicationPort();

      String attachedTargetDeviceIp =
            targetHbrServerEntity.getAttachedTargetDeviceIp();
      Long attachedTargetDevicePort =
            targetHbrServerEntity.getAttachedTargetDevicePort();
      // The LWD path is taken only when both the attached target device IP and port are set. It
      // passes the target server's source address and port, this site's replication port, the
      // group id and the encryption flag. If either value is null, for example an IP with no port,
      // the plain reconfiguration with just the server entity is used.
      if (attachedTargetDeviceIp != null
            && attachedTargetDevicePort != null) {
         failedVms =
               hbrManager
                     .reconfigureLwdFilterOnRemoteHbrServer(
                           targetHbrServerEntity.getSource(),
                           targetHbrServerEntity.getSourceName(),
                           targetHbrServerEntity.getSourcePortInt(),
                           localHbrServerNetworkPort,
                           getLongFromMoid(_getRef().getValue()),
                           attachedTargetDeviceIp,
                           attachedTargetDevicePort.intValue(),
                           useLwdEcryption);
      }
      else {
         failedVms =
               hbrManager
                     .reconfigureFilterOnRemoteHbrServer(targetHbrServerEntity);
      }
      return failedVms;
   }

   /**
    * Runs the full move under an existing task: mark it running, reject recovered or recovering
    * groups, switch the remote server with the task's moid as taskId, then sync the local side.
    * Exceptions from any step, including the state checks, end as a GroupMoveToFault on the task,
    * and partial VM failures end as a VmMoveToFault.
    */
   public void switchTargetSiteHbrServerAndReconfigureLocalSiteHbrFilterWithTask(
         ManagedObjectReference newHbrServer, HmsTask task,
         boolean isAdminView, boolean useLwdEncryption) {
      try {
         task.setStateRunning();
         checkNotRecovered();
         checkNotRecovering();
         List<ManagedObjectNameAndReference> failedVms =
               switchTargetSiteHbrServerAndReconfigureLocalSiteHbrFilter(newHbrServer,
                     task._getRef().getValue(), isAdminView, useLwdEncryption);
         if (!failedVms.isEmpty()) {
            String failedVmNames = ConfigHelper.getVmNamesListAsString(failedVms);
            String message =
                  new StringBuilder().append(
                        "Move replication group failed for virtual machines: ")
                        .append(failedVmNames).append(".").toString();
            VmMoveToFault fault = new VmMoveToFault(null, failedVmNames);
            fault.setMessage(message);
            setTaskFailed(fault, task);
         }
         else {
            task.setStateSuccess();
         }
      }
      catch (Exception ex) {
         String message = "Unable to move replication group to a new VR Server.";
         log.error(message, ex);
         HmsMethodFault fault =
               (HmsMethodFault) FaultFactory.newMethodFault(GroupMoveToFault.class,
                     message, ex);
         try {
            setTaskFailed(fault, task);
         }
         catch (Exception e) {
            log.error("Could not persist HmsTask.", e);
         }
      }
   }

   /**
    * Task-less variant. It reloads the entity to read the encryption flag, passes a null taskId,
    * and reports partial VM failures by throwing VmMoveToFault instead of marking a task; other
    * exceptions propagate unchanged.
    */
   public void switchTargetSiteHbrServerAndReconfigureLocalSiteHbrFilter(
         ManagedObjectReference newHbrServer, boolean isAdminView)
         throws Exception {
      loadPrimaryGroupTx();

      List<ManagedObjectNameAndReference> failedVms =
            switchTargetSiteHbrServerAndReconfigureLocalSiteHbrFilter(newHbrServer,
                  null, isAdminView,
                  ((PrimaryGroupEntity) entity).getLwdEncryption());
      if (!failedVms.isEmpty()) {
         String failedVmNames = ConfigHelper.getVmNamesListAsString(failedVms);
         String message =
               new StringBuilder().append(
                     "Move replication group failed for virtual machines: ")
                     .append(failedVmNames).append(".").toString();
         VmMoveToFault fault = new VmMoveToFault(null, failedVmNames);
         fault.setMessage(message);
         throw fault;
      }
   }

   /**
    * Records the failure on the task first, then on the local group, then on the destination.
    */
   private void setTaskFailed(HmsMethodFault fault, HmsTask task) throws InvalidState {
      task.setStateError(fault);
      // The Object cast lets the compiler accept the instanceof test against the declared type. An
      // invalid group state, either direct or as the cause, stops after the task error and leaves
      // the group's configuration state alone.
      if ((Object) fault instanceof InvalidGroupState ||
            fault.getFaultCause() instanceof InvalidGroupState) {
         // If the failure is caused by invalid group state, we don't
         // have to do anything else.
         return;
      }
      // The local state becomes error first, and the version it returns is sent with the remote
      // update.
      long primaryGroupVersion = setConfigurationStateAndErrorTx(
            Group.CommonInfo.ConfigurationState.error, fault);
      Group.VersionedStatus newStatus = null;
      // A remote failure is only logged; the task and the local state remain in error.
      try {
         newStatus =  getUserRemoteGroup()
            .remoteSetConfigurationState(
               new Group.VersionedConfigurationState(
                     Group.CommonInfo.ConfigurationState.error.name(), primaryGroupVersion),
                     fault);
      }
      catch (Exception e) {
         log.error("Unable to update to error state at remote site for group "
               + _getRef().getValue(), e);
      }
      // A status returned by the remote side is applied locally; nothing is applied when the
      // remote call failed.
      if (newStatus != null) {
         secondaryGroupStatusChanged(new VersionedGroupStatus(newStatus));
      }
   }

   /**
    * Switches the target HBR server of the group.
    *
    * @param newHbrServer
    *           the HBR server to use; can be null to scale out the group.
    * @param scaleOut
    *           scale out/in the group. scaleOut == null leaves the scale out
    *           mode unchanged; scaleOut == true activates the scale out;
    *           scaleOut == false deactivates the scale out.
    * @param taskId
    *           new taskId if task is already created; otherwise
    *           <code>null</code>
    * @throws Exception
    */
   public void switchTargetSiteHbrServer(ManagedObjectReference newHbrServer,
         Boolean scaleOut, String taskId,
         boolean isAdminView) throws Exception {
      // The stub addresses the remote counterpart of this group: the local ref is turned into a
      // secondary ref and then into its remote form.
      HmsServerView destinationHmsServerView = getRemoteHmsView(isAdminView);

      SecondaryGroup remoteGroup = (SecondaryGroup) destinationHmsServerView.createStub(
            SecondaryGroup.class,
            GroupMoRef.toRemoteRef(GroupMoRef.makeSecondaryGroupRef(_getRef())));

      ManagedObjectReference remoteMoveToTaskRef;
      // A given server means a plain move. With no server, the remote side picks one through
      // autoAssignHbrServer and receives scaleOut unchanged, where null keeps the current mode.
      // Only an explicit TRUE triggers the feasibility check, which uses the first VM of the
      // stored spec. An infeasible scale-out stops with IllegalStateException before any remote
      // call.
      if (newHbrServer != null) {
         remoteMoveToTaskRef = remoteGroup.remoteMoveTo(newHbrServer, taskId);
      }
      else {
         if (Boolean.TRUE.equals(scaleOut)) {
            // check if scale out mode is possible
            boolean scaleOutModePossible = ConfigHelper.isScaleOutModePossible(siteManager,
                  serverRegistry, destinationSiteUuid, ((PrimaryGroupEntity) entity).getSpec()
                        .getVms()[0].getVm(), ((PrimaryGroupEntity) entity).getMoValue(), log);
            if (!scaleOutModePossible) {
               throw new IllegalStateException("Unable to configure scale-out replication.");
            }
         }
         remoteMoveToTaskRef =
               remoteGroup.autoAssignHbrServer(scaleOut, null, taskId);
      }
      // Blocks until the remote task ends. An error state rethrows the remote error, or an
      // HmsRuntimeFault when the task reports none; any other final state counts as success.
      Task remoteMoveToTask = (Task) destinationHmsServerView.createStub(Task.class, remoteMoveToTaskRef);
      TaskInfo taskInfo =  VimTaskMonitor.waitForTask(remoteMoveToTask);
      if (taskInfo.getState() == TaskInfo.State.error) {
         Exception ex = taskInfo.getError();
         if (ex == null) {
            ex =  new HmsRuntimeFault("Failed remote moveTo");
         }
         log.error("Failed remote moveTo", ex);
         throw ex;
      }
   }

   /**
    * Admin-view stub; the move and failure paths use the user view below.
    */
   private Group getAdminRemoteGroup() throws HmsServerNotRegistered,
         NumberFormatException, NotInitializedException,
         InterruptedException, ExecutionException {
      return getRemoteGroup(true);
   }

   protected Group getUserRemoteGroup() throws HmsServerNotRegistered,
         NumberFormatException, NotInitializedException,
         InterruptedException, ExecutionException {
      return getRemoteGroup(false);
   }

   /**
    * Retrieves a reference to the remote Group.
    *
    * @param adminUser whether the admin view of the remote site should be used.
    * @return the remote Group
    * @throws HmsServerNotRegistered
    * @throws NumberFormatException
    * @throws NotInitializedException
    * @throws InterruptedException
    * @throws ExecutionException
    */
   protected Group getRemoteGroup(boolean adminUser)
         throws HmsServerNotRegistered, NumberFormatException,
         NotInitializedException, InterruptedException,
         ExecutionException {

      // Converts this group's ref directly with toRemoteRef. Unlike switchTargetSiteHbrServer, it
      // does not first turn the ref into a secondary ref.
      HmsServerView destinationHmsServerView =
            getRemoteHmsView(adminUser);
      Group remoteGroup = (Group) destinationHmsServerView.createStub(
            Group.class,
            GroupMoRef.toRemoteRef(_getRef()));
      return remoteGroup;

   }

   /**
    * Builds the secondary ref by hand from the remote moid and this ref's server guid, rather than
    * through makeSecondaryGroupRef.
    */
   protected SecondaryGroup getSecondaryGroup(boolean adminUser)
            throws HmsServerNotRegistered, NumberFormatException,
            NotInitializedException, InterruptedException,
            ExecutionException {

      HmsServerView destinationHmsServerView =
               getRemoteHmsView(adminUser);
      return (SecondaryGroup) destinationHmsServerView.createStub(
               SecondaryGroup.class,
               new MoRef(SecondaryGroup.class,
                        GroupMoRef.toRemoteMoid(_getRef().getValue()),
                        _getRef().getServerGuid()));
   }

   /**
    * Never throws: any lookup failure is logged and "<unknown>" is returned, so the result can go
    * straight into messages.
    */
   protected String getRemoteSiteName() {
      String siteName = "<unknown>";
      try {
         HmsServer remoteHms = serverRegistry.getHmsServer(destinationSiteUuid);
         siteName = remoteHms.getName();
      }
      catch (Exception e) {
         log.warn("Failed retrieving remote site name.", e);
      }
      return siteName;
   }

   /**
    * Completes the future exceptionally with NotImplemented instead of throwing, so asynchronous
    * callers see a failed call.
    */
   @Override
   public void remoteReconfigure(Group.Spec spec, Group.IdSpec[] rules,
         Future<ManagedObjectReference> f) {
      NotImplemented fault = new NotImplemented();
      fault.setMessage("This method is to be called on secondary groups only. You are currently calling it on a primary group.");
      f.setException(fault);
   }

   /**
    * The remote move and both RPO reporting switches below are answered only by failing the future
    * with a bare NotImplemented.
    */
   @Override
   public void remoteMoveTo(ManagedObjectReference newHbrServer,
         String primaryTaskId, Future<ManagedObjectReference> fTask) {
      fTask.setException(new NotImplemented());
   }

   @Override
   public void pauseRpoViolationReporting(Future<Group.VersionedStatus> f) {
      f.setException(new NotImplemented());
   }

   @Override
   public void resumeRpoViolationReporting(Future<Group.VersionedStatus> f) {
      f.setException(new NotImplemented());
   }

}
