/*
 * Runs a reconfiguration of one property of a primary replication group as a task, holding a lock
 * on the group's managed object ID for the whole run. go() drives a fixed sequence: setup() loads
 * the primary group and a stub of its remote counterpart, both sides are marked "in progress", the
 * new replication spec is pushed to the local HbrManager, the subclass updates the primary, and
 * the entity is saved with a new version before both sides are marked "ok". Subclasses supply only
 * the changed spec and the primary-side update. On any failure both sides are marked "error" and
 * the exception is rethrown as a ReconfigureReplicationFault.
 */
package com.vmware.hms.replication.reconfigure;

import com.vmware.hms.HmsException;
import com.vmware.hms.NotInitializedException;
import com.vmware.hms.db.LocksManager;
import com.vmware.hms.db.entities.PrimaryGroupEntity;
import com.vmware.hms.db.entities.VirtualMachineEntity;
import com.vmware.hms.db.repository.PrimaryGroupRepository;
import com.vmware.hms.fault.FaultFactory;
import com.vmware.hms.net.HmsServer;
import com.vmware.hms.net.HmsServerView;
import com.vmware.hms.net.ServerRegistryHms;
import com.vmware.hms.replication.AggregateReconfigureWorkflow;
import com.vmware.hms.replication.PrimaryGroupImpl;
import com.vmware.hms.replication.VersionedGroupStatus;
import com.vmware.hms.replication.utils.ConfigHelper;
import com.vmware.hms.server.GroupFactory;
import com.vmware.hms.task.TaskRunnable;
import com.vmware.hms.updates.ChangeMonitor;
import com.vmware.hms.updates.ChangeRecord;
import com.vmware.hms.util.GroupMoRef;
import com.vmware.jvsl.util.Exceptions;
import com.vmware.jvsl.util.MoRef;
import com.vmware.jvsl.util.VimTaskMonitor;
import com.vmware.vim.binding.hms.Group;
import com.vmware.vim.binding.hms.VirtualMachine;
import com.vmware.vim.binding.hms.fault.HmsMethodFault;
import com.vmware.vim.binding.hms.fault.ReconfigureReplicationFault;
import com.vmware.vim.binding.hms.remote.fault.HmsServerNotRegistered;
import com.vmware.vim.binding.vim.HbrManager;
import com.vmware.vim.binding.vim.Task;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vim.fault.InvalidState;
import com.vmware.vim.binding.vim.fault.ReplicationVmConfigFault;
import com.vmware.vim.binding.vim.vm.ReplicationConfigSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Configurable
public abstract class BasePrimaryReconfigureWorkflow extends TaskRunnable {

   protected final String groupMoId;
   protected final String groupName;
   protected final boolean useAdminViews;
   protected final String propertyName;
   protected final String propertyValue;
   /**
    * Set by setup(); null until then, so every later step depends on setup() having run first.
    */
   protected PrimaryGroupImpl<?> group;
   protected Group remoteGroup;
   protected HmsServerView remoteHms;
   protected VirtualMachine.VcReplicationVmInfo remoteVmInfo = null;

   protected final Logger log;

   @Autowired
   protected ServerRegistryHms serverRegistry;
   @Autowired
   protected ChangeMonitor changeMonitor;
   @Autowired
   protected GroupFactory groupFactory;
   @Autowired
   protected PrimaryGroupRepository primaryGroupRepository;
   @Autowired
   protected LocksManager locksManager;

   // Constructor
   // ----------------------------------------------------------------
   public BasePrimaryReconfigureWorkflow(final String groupMoId, final String groupName,
         final boolean useAdminViews, final String propertyName, final String propertyValue,
         final Logger log) {
      this.groupName = groupName;
      this.groupMoId = groupMoId;
      this.useAdminViews = useAdminViews;
      this.propertyName = propertyName;
      this.propertyValue = propertyValue;
      this.log = log;
   }

   // Static methods
   // ----------------------------------------------------------------

   protected static HmsServerView getRemoteHmsView(final UUID destinationSiteUuid,
         final ServerRegistryHms serverRegistry, final boolean isAdminUser)
               throws HmsServerNotRegistered, NumberFormatException, NotInitializedException,
               InterruptedException, ExecutionException {

      // The admin view is cast to HmsServerView, while the user view needs no cast; the flag alone
      // picks which one is returned.
      final HmsServer hmsServer = serverRegistry.getHmsServer(destinationSiteUuid);
      HmsServerView remoteHmsView;
      if (isAdminUser) {
         remoteHmsView = (HmsServerView) hmsServer.getAdminView();
      } else {
         remoteHmsView = hmsServer.getUserView();
      }
      return remoteHmsView;
   }

   // Public methods
   // ----------------------------------------------------------------

   @SuppressWarnings("null")
   @Override
   public void go() throws Exception {

      this.log.trace("Starting " + this.propertyName + " reconfiguration job for group "
            + this.groupMoId);
      this.log.info(this.propertyName + " reconfiguration value: " + this.propertyValue);

      // The task is marked running before the lock is taken, so a task waiting on the lock already
      // shows as running.
      task.setStateRunning();
      String lockToken = null;
      try {
         // obtain lock on group moId
         lockToken = this.locksManager.lock(this.groupMoId);

         // Must come first because every following step reads group, remoteGroup or remoteHms.
         setup();

         // Persist the primary group in reconfigure state
         setReconfigureInProgress();

         prefetchEntities();

         reconfigureHbrManager();

         reconfigurePrimary();

         persist(); // updates version

         // Fires only after persist(), so listeners see the bumped version.
         this.changeMonitor
               .onObjectChange(new MoRef(Group.class, this.groupMoId), ChangeRecord.ChangeType.update);

         updateReconfigureSucceeded();

         this.task.setStateSuccess();
         this.log.trace("Completed " + this.propertyName + " reconfiguration job for group "
               + this.groupMoId);
      } catch (Exception e) {
         // Built for both the log and the wrapped fault, so the two carry the same text.
         final String message = "Reconfiguration for replication group " + this.groupName
               + "' (managed object ID: '" + this.groupMoId + "') failed.";
         this.log.error(message, e);
         this.task.setStateError(e);
         // If setup() failed, group is still null; updateReconfigureFailed catches the resulting
         // exception and only logs it, so the original error is always the one rethrown.
         updateReconfigureFailed(FaultFactory.unpackFault(e));
         throw fixUpFault(e, message);
      } finally {
         // Runs on success and failure alike, so the group lock never outlives the job.
         this.locksManager.release(lockToken);
      }
   }

   // Protected methods
   // ----------------------------------------------------------------
   protected void setup() throws HmsServerNotRegistered, ExecutionException, InterruptedException {

      this.group = (PrimaryGroupImpl<?>) this.groupFactory.loadPrimaryGroup(this.groupMoId);
      this.remoteHms = getRemoteHmsView(this.group.getDestinationSiteUuid(), this.serverRegistry,
            this.useAdminViews);

      // The remote group's ID is derived from the local group's reference value through
      // GroupMoRef.toRemoteMoid.
      MoRef remoteGroupRef = new MoRef(Group.class, GroupMoRef.toRemoteMoid(this.group._getRef()
            .getValue()));
      this.remoteGroup = this.remoteHms.createStub(Group.class, remoteGroupRef);
   }

   protected void prefetchEntities() {
      this.group.loadPrimaryGroupTx(true);
   }

   @Transactional(rollbackFor = { Exception.class })
   private void persist() { // updates version
      // The version is bumped on the entity returned by update, not on the one held by the group.
      final PrimaryGroupEntity entity = this.primaryGroupRepository.update(this.group.getEntity());
      entity.updateVersion();
   }

   private void reconfigureHbrManager() throws Exception {

      final PrimaryGroupEntity entity = this.group.getEntity();
      List<? extends VirtualMachineEntity> entities = entity.getVirtualMachines();

      // Only the first VM of the group is reconfigured; an empty VM list makes get(0) throw and
      // the job fails.
      ManagedObjectReference vimVm = entities.get(0).getInfo().getVm();
      boolean isGroupReplicated = false;

      final HbrManager hbrManager = ConfigHelper.getLocalVcView(this.serverRegistry,
            this.useAdminViews).getHbrManager();

      ReplicationConfigSpec currentHbrFilterSpec;
      // A successful read means the VM is currently replicated; a ReplicationVmConfigFault instead
      // means the spec is rebuilt from the stored entity and replication is later re-enabled
      // rather than reconfigured.
      try {
         currentHbrFilterSpec = this.serverRegistry.getAdminVcGateway(this.useAdminViews)
               .getVmReplicationConfigSpec(vimVm);
         isGroupReplicated = true;
      } catch (ReplicationVmConfigFault e) {
         currentHbrFilterSpec = AggregateReconfigureWorkflow.rebuildHbrFilterSpec(entity, vimVm, e,
               this.serverRegistry, this.useAdminViews);
      } catch (Exception e) {
         // Any other failure is wrapped so go() reports it through the common fault path.
         throw new ExecutionException(e);
      }

      // The secondary's paused state is passed into the new spec, so reconfiguring keeps a paused
      // group paused.
      final boolean isPausedOnSecondary = this.remoteGroup.isPaused();
      final Group.VcReplicationSpec changedSpec = getChangedSpec();
      final String replicationId = GroupMoRef.stripSuffix(this.groupMoId);
      final Group.Settings changedSettings = changedSpec.getSettings();

      // The new spec merges the subclass's changed settings into the current or rebuilt spec,
      // again using only the first VM entry of the changed spec.
      final ReplicationConfigSpec newHbrFilterSpec = ConfigHelper.buildReplicationConfigSpec(
            changedSettings.getRpo(), changedSettings.isQuiesceGuestEnabled(),
            changedSettings.isNetworkCompressionEnabled(),
            changedSettings.getDataSetsReplicationEnabled(), changedSpec.getVms()[0],
            currentHbrFilterSpec, replicationId, isPausedOnSecondary);

      this.log.debug(new StringBuilder().append("Reconfiguring vm ").append(vimVm.getValue())
            .append(" in HbrManager.").toString());

      final String gid = GroupMoRef.stripSuffix(entity.getMoValue());
      ManagedObjectReference morReconfigureTask;
      try {
         // Chooses enableReplication when the current spec had to be rebuilt,
         // reconfigureReplication otherwise.
         if (!isGroupReplicated) {
            this.log.info("Re-enabling replication for group:" + gid);
            morReconfigureTask = hbrManager.enableReplication(vimVm, newHbrFilterSpec);
         } else {
            this.log.info("Re-configuring replication for group:" + gid);
            morReconfigureTask = hbrManager.reconfigureReplication(vimVm, newHbrFilterSpec);
         }
      } catch (Exception e) {
         throw new ExecutionException(e);
      }

      waitForHbrTask(changedSpec, gid, morReconfigureTask);

   }

   private void waitForHbrTask(Group.VcReplicationSpec changedSpec, final String gid,
         ManagedObjectReference morReconfigureTask) throws HmsException, InterruptedException,
         ExecutionException, ReconfigureReplicationFault {
      // The task stub comes from the local VC view, and waitForCompletion blocks this job until
      // the HbrManager task ends.
      final Task reconfigureTask = ConfigHelper.getLocalVcView(this.serverRegistry,
            this.useAdminViews).createStub(Task.class, morReconfigureTask);
      final VimTaskMonitor tm = new VimTaskMonitor();
      tm.addTask(reconfigureTask);
      tm.waitForCompletion();
      final TaskInfo ti = tm.getTaskInfo(reconfigureTask);
      final TaskInfo.State taskState = ti.getState();
      this.log.debug(new StringBuilder()
            .append("Reconfiguration in HbrManager finished with ")
            .append(taskState).toString());
      // Only the error state raises a fault; any other final state returns normally and the
      // workflow carries on.
      if (TaskInfo.State.error == taskState) {
         final Exception cause = tm.getError(reconfigureTask);
         // A task error without a recorded cause still yields a fault, with an empty cause
         // message.
         String causeMessage = ((cause == null) ? "" : cause.getMessage());
         final String message = new StringBuilder().append("Error while reconfiguring group ")
               .append(gid).append(" in HbrManager.").toString();
         // The fault names the group by the setting name of the changed spec, while go() uses
         // groupName for its own message.
         final ReconfigureReplicationFault fault = new ReconfigureReplicationFault(causeMessage,
               changedSpec.settings.name, this.groupMoId);
         fault.setMessage(message);
         fault.setFaultCause(cause);
         // Logs the fault and throws it, so control never reaches past this block on error.
         Exceptions.logAsErrorAndThrow(this.log, message, fault);
      }
   }

   /**
    * Supplies the new settings and VM specs that reconfigureHbrManager turns into the HbrManager
    * spec.
    */
   protected abstract Group.VcReplicationSpec getChangedSpec() throws HmsException;

   /**
    * Called after the HbrManager change succeeds and before persist(), so changes it makes to the
    * group entity get saved with the new version.
    */
   protected abstract void reconfigurePrimary() throws Exception;

   /**
    * An existing ReconfigureReplicationFault passes through unchanged, keeping its own message;
    * any other exception is wrapped, preferring an HmsMethodFault's original message over
    * getMessage().
    */
   protected ReconfigureReplicationFault fixUpFault(final Exception e, final String message) {
      ReconfigureReplicationFault fault;
      if (e instanceof ReconfigureReplicationFault) {
         fault = (ReconfigureReplicationFault) e;
      } else {
         final String originalMsg = (e instanceof HmsMethodFault) ? ((HmsMethodFault) e)
               .getOriginalMessage() : e.getMessage();
         fault = new ReconfigureReplicationFault(originalMsg, this.groupName, this.groupMoId);
         fault.setMessage(message);
         fault.setFaultCause(FaultFactory.unpackFault(e));
      }
      return fault;
   }

   /**
    * Returns the primary group's version after the state change, which is forwarded to the
    * secondary so it can order updates.
    */
   protected long setConfigurationStateInProgress() throws InvalidState {
      return this.group.setConfigurationStateAndErrorTx(
            Group.CommonInfo.ConfigurationState.inprogress, null);
   }

   protected void updateConfigurationStateOnSecondary(final long primaryGroupVersion,
         final Exception configurationError) throws HmsMethodFault {

      // The secondary gets the primary's current state as a string together with that version, and
      // the status it returns is fed back into the primary group.
      final Group.VersionedStatus newStatus = this.remoteGroup.remoteSetConfigurationState(
            new Group.VersionedConfigurationState(this.group.getConfigurationState().toString(),
                  primaryGroupVersion), configurationError);
      this.group.secondaryGroupStatusChanged(new VersionedGroupStatus(newStatus));
   }

   protected long setConfigurationStateOk() throws InvalidState {
      return this.group
            .setConfigurationStateAndErrorTx(Group.CommonInfo.ConfigurationState.ok, null);
   }

   protected long setConfigurationStateError(final Exception e) throws InvalidState {
      return this.group.setConfigurationStateAndErrorTx(
            Group.CommonInfo.ConfigurationState.error, e);
   }
   @Transactional(propagation = Propagation.NEVER)
   protected final void setReconfigureInProgress() throws Exception { // outside of a transaction

      // The primary is updated first because its new version has to be sent along with the state
      // to the secondary.
      final long primaryGroupVersion = setConfigurationStateInProgress();
      updateConfigurationStateOnSecondary(primaryGroupVersion, null);
   }

   @Transactional(propagation = Propagation.NEVER)
   protected final void updateReconfigureSucceeded() throws Exception {
      final long primaryGroupVersion = setConfigurationStateOk();
      updateConfigurationStateOnSecondary(primaryGroupVersion, null);
   }

   @Transactional(propagation = Propagation.NEVER)
   protected final void updateReconfigureFailed(final Exception ex) { // outside of a transaction
      // Any failure here is only logged, so a broken secondary or an unloaded group never hides
      // the error that caused the rollback.
      try {
         final long primaryGroupVersion = setConfigurationStateError(ex);
         updateConfigurationStateOnSecondary(primaryGroupVersion, ex);
      } catch (Exception eex) {
         this.log.warn("Failed setting group configuration error state", eex);
      }
   }
}
