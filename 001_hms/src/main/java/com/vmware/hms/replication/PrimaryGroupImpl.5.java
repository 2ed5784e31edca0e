/*
 * Adapts a stored primary group entity to the PrimaryGroup interface. Read calls such as progress
 * and statistics query the local VC gateway or the remote group and hand either a result or an
 * unpacked fault to a Future instead of throwing. VM change callbacks compare incoming power,
 * connection, name, hardware-version and disk changes with the stored VM entities. When the
 * replication capabilities allow it, they push the change to the remote group and then record it
 * locally in transactional helpers. Replication failures go through
 * handleVmConfigReplicationFailure, which may post an event and always throws. Removal deletes the
 * entity, then notifies the change monitor for each child VM reference, then calls onRemove.
 */
package com.vmware.hms.replication;
import com.vmware.hms.HmsTask;
import com.vmware.hms.NotInitializedException;
import com.vmware.hms.db.entities.GroupEntity;
import com.vmware.hms.db.entities.PrimaryGroupEntity;
import com.vmware.hms.db.entities.PrimaryVirtualMachineEntity;
import com.vmware.hms.db.entities.VirtualMachineEntity;
import com.vmware.hms.event.Event;
import com.vmware.hms.event.EventService;
import com.vmware.hms.event.group.VmPowerStateChangedEvent;
import com.vmware.hms.fault.FaultFactory;
import com.vmware.hms.gateway.vc.VcGateway;
import com.vmware.hms.monitor.vm.VmConfigurationReplicationException;
import com.vmware.hms.monitor.vm.VmConfigurationReplicationFailedEvent;
import com.vmware.hms.replication.capabilities.ReplicationCapabilities;
import com.vmware.hms.replication.sync.SyncOpConfig;
import com.vmware.hms.updates.ChangeRecord;
import com.vmware.hms.util.EventPoster;
import com.vmware.jvsl.sessions.net.VcServerView;
import com.vmware.jvsl.util.MoRef;
import com.vmware.vim.binding.hms.Group;
import com.vmware.vim.binding.hms.GroupStats;
import com.vmware.vim.binding.hms.PrimaryGroup;
import com.vmware.vim.binding.hms.ProgressInfo;
import com.vmware.vim.binding.hms.SecondaryGroup;
import com.vmware.vim.binding.hms.UpdatedDisk;
import com.vmware.vim.binding.hms.fault.HmsMethodFault;
import com.vmware.vim.binding.hms.remote.fault.HmsServerNotRegistered;
import com.vmware.vim.binding.vim.HbrManager;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vim.fault.InvalidState;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.RuntimeFault;
import com.vmware.vim.binding.vmodl.fault.NotImplemented;
import com.vmware.vim.vmomi.core.Future;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;
import org.springframework.beans.factory.aspectj.ConfigurableObject;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Base implementation of the {@link PrimaryGroup} interface for replicated VM groups.
 */
@Configurable(preConstruction = true)
public abstract class PrimaryGroupImpl<S extends Group.Spec> extends AbstractGroup<PrimaryGroupEntity> implements
        PrimaryGroup, ConfigurableObject {

   protected static final Logger log = LoggerFactory.getLogger(PrimaryGroupImpl.class);

   /**
    * Used only by onVmPowerStateChanged to log the power-state event.
    */
   @Autowired
   EventService eventService;

   /**
    * Supplies the idle-state toleration period that getProgress passes to every
    * tryQueryReplicationState call.
    */
   @Autowired
   protected SyncOpConfig syncOpConfig;

   /**
    * Decides, per VM MoId and config name, whether a config replication failure is logged and
    * posted as an event; the exception is thrown either way.
    */
   @Autowired
   protected ConfigFailureBannedList configFailureBannedList;

   /**
    * The group properties which are cached on removal
    *
    * The properties are filled in a txn as part of removeFromDbTx.
    * They should be accessible outside the context of the txn.
    */
   private static class Properties {

      /**
       * Like the other fields, this is read from the entity before entity.removeFromDb runs, so
       * the value stays usable after the deleting transaction; the remove path itself reads only
       * childMos.
       */
      private boolean isHbrInfoFound;

      private UUID uuId;

      private String hbrUuid;

      private String groupId;

      /**
       * References of every VM in the group at removal time, used afterwards to send change
       * notifications.
       */
      private List<ManagedObjectReference> childMos;

      /**
       * Stores the list reference as given, without copying it.
       */
      Properties(boolean foundHbrInfo, UUID uuId, String hbrUuid, String groupId,
            List<ManagedObjectReference> childMos) {
         this.isHbrInfoFound = foundHbrInfo;
         this.uuId = uuId;
         this.hbrUuid = hbrUuid;
         this.groupId = groupId;
         this.childMos = childMos;
      }

   }

   /**
    * Fills one keyed entry per VM in the entity's VM order, so result[i] always belongs to
    * vms.get(i); a failure for one VM becomes a fault on that entry and the loop goes on.
    */
   public void getProgress(Future<Group.ProgressInfoKeyedValue[]> f) {
      try {
         loadPrimaryGroupTx();

         VcGateway localVcGateway = this.serverRegistry.getUserVcGateway();
         List<? extends VirtualMachineEntity> vms = entity.getVirtualMachines();
         // If there are no VMs, an empty array is returned, not null.
         Group.ProgressInfoKeyedValue[] result = new Group.ProgressInfoKeyedValue[vms.size()];
         for (int i = 0; i < vms.size(); i++) {
            VirtualMachineEntity vm = vms.get(i);
            ManagedObjectReference vcVmMoRef =
                  new MoRef(com.vmware.vim.binding.vim.VirtualMachine.class, vm.getVcVmMoId());

            try {
               HbrManager.ReplicationVmInfo vmReplInfo =
                     localVcGateway.tryQueryReplicationState(vcVmMoRef, syncOpConfig
                           .getPrimaryIdleStateTolerationPeriod());
               result[i] = new Group.ProgressInfoKeyedValue();
               result[i].setKey(vcVmMoRef);
               HbrManager.ReplicationVmInfo.ProgressInfo vcProgressInfo = vmReplInfo.getProgressInfo();
               // Stays null when the VC reports no progress info, so an entry with a key, a null
               // value and no fault means no progress data rather than an error.
               ProgressInfo progressToSet = null;
               if (vcProgressInfo != null) {
                  progressToSet = new ProgressInfo();
                  progressToSet.setBytesToTransfer(vcProgressInfo.getBytesToTransfer());
                  progressToSet.setBytesTransferred(vcProgressInfo
                        .getBytesTransferred());
                  progressToSet.setChecksumComparedBytes(vcProgressInfo
                        .getChecksumComparedBytes());
                  progressToSet.setChecksumTotalBytes(vcProgressInfo
                        .getChecksumTotalBytes());
                  progressToSet.setProgress(vcProgressInfo.getProgress());
               }
               result[i].setValue(progressToSet);
            } catch (Exception e) {
               String message =
                     new StringBuilder(
                           "Error while retrieving progress for VM ").append(
                           vm.getMoValue()).append(", VC MO ID: ").append(
                           vm.getVcVmMoId()).toString();
               log.error(message, e);
               result[i] = new Group.ProgressInfoKeyedValue();
               result[i].setKey(vcVmMoRef);
               result[i].setFault(FaultFactory.unpackFault(e));
            }
         }
         // Set only after every VM has an entry, so the array never holds null slots.
         f.set(result);

      } catch (Exception e) {
         String message =
               "Cannot determine progress for group " + _getRef().getValue();
         log.error(message, e);
         f.setException(FaultFactory.unpackFault(e));
      }
   }

   /**
    * Completes with null when the entity is not configured; otherwise it completes with the remote
    * group's statistics, and any failure becomes an unpacked fault on the future.
    */
   public void getGroupStats(Future<GroupStats> f) {
      try {
         loadPrimaryGroupTx();

         GroupStats result = null;

         if (entity.isConfigured()) {
            Group remoteGroup = getRemoteGroup(true);

            result = remoteGroup.getGroupStats();
         }

         f.set(result);
      } catch (Exception e) {
         log.error("Exception while getting group "
               + _getRef().getValue() + " statistics.", e);

         Exception fault = FaultFactory.unpackFault(e);
         f.setException(fault);
      }
   }

   /**
    * Delegates unchanged, so internal callers get the same null-when-unconfigured behaviour.
    */
   public void getGroupStatsInternal(Future<GroupStats> f) {
      getGroupStats(f);
   }

   /**
    * Returns a SyncStatus code. Any stored status other than NOT_SYNCING or ONLINE_SYNC maps to
    * OFFLINE_SYNC. ONLINE_SYNC is kept only when the stored sync task is queued, running or
    * success; for example, a task in the error state gives NOT_SYNCING.
    */
   public int isSyncOngoing() {
      int result = GroupEntity.SyncStatus.NOT_SYNCING.getCode();
      int syncStatus = entity.getSyncStatus();
      if (syncStatus != GroupEntity.SyncStatus.NOT_SYNCING.getCode()) {
         if (syncStatus == GroupEntity.SyncStatus.ONLINE_SYNC.getCode()) {
            String syncTaskMoId = entity.getSyncTaskMoid();
            // Get the task status.
            HmsTask initialTask = new HmsTask(syncTaskMoId);
            initialTask.load();
            TaskInfo.State taskState = initialTask.buildInfo().getState();

            if (taskState.equals(TaskInfo.State.queued)
                  || taskState.equals(TaskInfo.State.running)
                  || taskState.equals(TaskInfo.State.success)) {
               result = GroupEntity.SyncStatus.ONLINE_SYNC.getCode();
            }
         } else {
            result = GroupEntity.SyncStatus.OFFLINE_SYNC.getCode();
         }
      }

      return result;
   }

   /**
    * Disables every currently enabled VM and returns VC MoId mapped to guest name for just those
    * VMs. Because rollbackFor covers Exception, the first failure rolls back the disables done
    * earlier in the same transaction. A duplicate MoId keeps the later guest name.
    */
   @Transactional(rollbackFor = Exception.class)
   private Map<String, String> prepareDisableReplicationInternal() throws Exception {
      // filter currently enabled VMs
      List<? extends VirtualMachineEntity> vmList = this.entity.getVirtualMachines();
      Map<String, String> vcVmNamesByMoId = new HashMap<String, String>();
      for (VirtualMachineEntity vm : vmList) {
         if (vm.isReplicationEnabled()) {
            // disableTx reports failure through its return value instead of throwing, so the
            // result must be checked and rethrown here to trigger the rollback.
            Throwable t = vm.disableTx(false);
            if (t != null) {
               throw FaultFactory.unpackFault((Exception) t);
            }
            vcVmNamesByMoId.put(vm.getVcVmMoId(), vm.getGuestName());
         }
      }
      return vcVmNamesByMoId;
   }

   /**
    * Same two steps as disableReplicationAfterSecondaryGroupRemoved: the entity-side disable
    * first, then disableReplicationInternal on the collected VMs with false.
    */
   public void disableReplicationAfterRecovery() throws Exception {
      // Filter currently enabled VMs
      Map<String, String> vcVmNamesByMoId = prepareDisableReplicationInternal();
      disableReplicationInternal(vcVmNamesByMoId, false);
   }

   public void disableReplicationAfterSecondaryGroupRemoved() throws Exception {
      // Filter currently enabled VMs
      Map<String, String> vcVmNamesByMoId = prepareDisableReplicationInternal();
      disableReplicationInternal(vcVmNamesByMoId, false);
   }

   /**
    * The transaction encompasses various entity updates
    *
    * @throws InvalidState
    */
   @Transactional(rollbackFor = Exception.class)
   private void updateDetachedFromSourceVms() throws InvalidState {
      entity.setSourceForVms(null);
      entity.setConfigurationState(Group.CommonInfo.ConfigurationState.error.getCode());
      entity.setConfigurationError(new InvalidState().getMessage());
      entity.setTargetVmFolderMoid(null);
      entity.setTargetVmFolderPath(null);
   }

   /**
    * Propagation.NEVER makes Spring reject a call made inside an active transaction, so each VM's
    * disable and remove runs in its own unit. The VMs are removed before the group fields are
    * cleared.
    */
   @Transactional(propagation = Propagation.NEVER)
   public void detachFromSourceVms() throws Exception {
      log.info("got event for config info for source vc refresh");
      List<? extends VirtualMachineEntity> vmList = entity.getVirtualMachines();

      // Remove all VMs sequentially.
      for (VirtualMachineEntity vm : vmList) {
         if (vm != null) {
            vm.disable(false, true);
            vm.remove();
         }
      }

      // Clean up the common references that no longer exist once a source is
      // detached
      updateDetachedFromSourceVms();

      entity.updateConfigurationChangesForDetachFromSource(null);

      log.info("Successfully dewired the local group from the source VMs and "
            + "updated the tables accordingly " + entity.getName());
   }

   /**
    * Sets status and version directly, without the comparison that updateGroupStatus hands to the
    * entity.
    */
   public void setInitialGroupStatus(Group.Status groupStatus,
         long groupStatusVersion) {
      entity.setGroupStatus(groupStatus, groupStatusVersion);
   }

   /**
    * Returns whatever the entity decides, so a false result means the entity did not take the
    * offered status.
    */
   public boolean updateGroupStatus(VersionedGroupStatus groupStatusInfo) {
      log.trace("Entering PrimaryGroupImpl::updateGroupStatus");

      boolean statusUpdated = entity.updateGroupStatus(groupStatusInfo);

      log.trace("Leaving PrimaryGroupImpl::updateGroupStatus");

      return statusUpdated;
   }

   /**
    * Only the child references are passed on; the other cached properties are dropped here.
    */
   private List<ManagedObjectReference> removeFromDb() {
      Properties properties = removeFromDbTx();
      List<ManagedObjectReference> mos = properties.childMos;
      return mos;
   }

   /**
    * The VM references and identifiers are collected before entity.removeFromDb, because after
    * that call the entity can no longer be relied on for them.
    */
   @Transactional
   private Properties removeFromDbTx() {
      List<ManagedObjectReference> mos = new ArrayList<ManagedObjectReference>();

      boolean isHbrInfoFound = entity.isHbrInfoRetrieved();
      UUID uuId = entity.getUuid();
      String hbrUuid = entity.getHbrUuId();
      String groupId = entity.getId();

      for (VirtualMachineEntity vm : entity.getVirtualMachines()) {
         mos.add(vm._getRef());
      }

      entity.removeFromDb();
      Properties properties =
            new Properties(isHbrInfoFound, uuId, hbrUuid, groupId, mos);

      return properties;
   }

   /**
    * Notifications are sent only after removeFromDbTx has returned. For a group with no VMs none
    * are sent, but onRemove still runs.
    */
   @Override
   public void remove() {
      List<ManagedObjectReference> mos = removeFromDb();

      // notify change monitor
      for (ManagedObjectReference hmsRef : mos) {
         this.changeMonitor.onObjectChange(hmsRef, ChangeRecord.ChangeType.remove);
      }

      onRemove();
   }

   /**
    * Reads the target server from the settings in the remote group's info, fetched through the
    * admin remote group.
    */
   @Override
   protected ManagedObjectReference getTargetHbrServer()
         throws HmsServerNotRegistered, NumberFormatException,
         NotInitializedException, InterruptedException, ExecutionException {
      Group remoteGroup = getAdminRemoteGroup();

      Group.Info remoteInfo = remoteGroup.getInfo();

      return remoteInfo.getSettings().getTargetHbrServer();
   }

   /**
    * Always fails the tracker with NotImplemented and never sets a value.
    */
   public void isPaused(Future<Boolean> tracker) {
      tracker.setException(new NotImplemented());
   }

   /**
    * Finds the stored VM by VC MoId. If its stored state already equals the new state name, it
    * returns before any event. Otherwise it stores the name and logs a VmPowerStateChangedEvent.
    * If no VM matches, the event is still logged. Exceptions are logged and never reach the
    * caller.
    */
   public void onVmPowerStateChanged(ManagedObjectReference vcVmRef,
                                     com.vmware.vim.binding.vim.VirtualMachine.PowerState powerState)
   {
      log.info("Replicated Virtual Machine power state changed to '"
               + powerState + "'");

      try
      {
         Collection<PrimaryVirtualMachineEntity> vms =  entity.getPrimaryVirtualMachines();

         for (Iterator<PrimaryVirtualMachineEntity> iterator = vms.iterator(); iterator.hasNext(); ) {
            PrimaryVirtualMachineEntity vm = iterator.next();

            if (vm.getVcVmMoId().equals(vcVmRef.getValue())) {
               String groupVmPowerState = vm.getPowerState();
               if (powerState.name().equals(groupVmPowerState)) {
                  log.trace("No change detected in VM power state! Suppressing update...");
                  // Returning here also skips the event, so repeated notifications of the same
                  // state produce one event.
                  return;
               }
               vm.setPowerState(powerState.name());
            }
         }

         // The raw cast is needed to pass the event to eventService as Event<String>. Its
         // aggregate version comes from entity.updateAggregateVersion, which is called once for
         // each event built.
         @SuppressWarnings("unchecked")
         Event<String> vmPowerStateChangedEvent =
            (Event) new VmPowerStateChangedEvent(
                  entity.getMoValue(),
                  entity.updateAggregateVersion(),
                  entity.getDestinationSite().getUuid().toString(),
                  entity.getEventPartitionId(),
                  vcVmRef.getValue(),
                  vcVmRef.getServerGuid(),
                  powerState.name()
                  );
         eventService.logEvent(vmPowerStateChangedEvent);
      }
      catch (Exception e)
      {
         log.error("Error while handling Virtual Machine power state change." +
                   " Group name:" + entity.getName() +
                   ". Group MOID:" + entity.getMoValue(),
                   e);
      }
   }

   /**
    * Same matching and duplicate suppression as the power-state handler, but it only updates the
    * stored state; no event is logged.
    */
   public void onVmConnectionStateChanged(ManagedObjectReference vcVmRef,
        com.vmware.vim.binding.vim.VirtualMachine.ConnectionState connectionState)
   {
      log.info("Replicated Virtual Machine connection state changed to '"
               + connectionState + "'");

      try
      {
         Collection<PrimaryVirtualMachineEntity> vms =  entity.getPrimaryVirtualMachines();

         for (Iterator<PrimaryVirtualMachineEntity> iterator = vms.iterator(); iterator.hasNext(); ) {
            PrimaryVirtualMachineEntity vm = iterator.next();

            if (vm.getVcVmMoId().equals(vcVmRef.getValue())) {
               String groupVmConnectionState = vm.getConnectionState();
               if (connectionState.name().equals(groupVmConnectionState)) {
                  log.trace("No change detected in VM connection state! Suppressing update...");
                  return;
               }
               vm.setConnectionState(connectionState.name());
            }
         }
      }
      catch (Exception e)
      {
         log.error("Error while handling Virtual Machine connection state change." +
                   " Group name:" + entity.getName() +
                   ". Group MOID:" + entity.getMoValue(),
                   e);
      }
   }

   /**
    * Always ends by throwing VmConfigurationReplicationException around the original exception.
    * For example, "config.name", value "vm2" and site "B" give "Cannot replicate VM config.name
    * change to vm2 to remote site B". A failure while posting the event is only logged.
    */
   void handleVmConfigReplicationFailure(ManagedObjectReference vcVmRef,
         String configName, String configValue, Exception exception)
            throws Exception {
      String siteName = getRemoteSiteName();

      String errorMessage =
         new StringBuilder("Cannot replicate VM ")
            .append(configName).append(" change to ").append(configValue)
            .append(" to remote site ").append(siteName).toString();

      // Obtained outside the try block, so a failure here, or in getRemoteSiteName, escapes
      // instead of the wrapped exception.
      VcServerView vcView = getLocalVcView(true);

      VmConfigurationReplicationFailedEvent event =
         new VmConfigurationReplicationFailedEvent(siteName, configName,
               configValue, new StringBuilder(exception.getClass().getName())
               .append(": ").append(exception.getMessage())
               .toString());
      event.setManagedObject(vcVmRef);

      try {
         // When the banned list refuses, nothing is logged or posted, but the method still throws
         // below.
         if (configFailureBannedList.canPostEvent(
               vcVmRef.getValue(), configName)) {
            log.error(errorMessage, exception);

            EventPoster.getInstance().postEvent(vcView, event);
         }
      } catch (Exception postingException) {
         log.error(
               new StringBuilder("Failed posting event " +
                     "while handling exception.\nEvent: ")
                  .append(event)
                  .append("\nException being handled: ")
                  .append(exception).toString(), postingException);
      }

      throw new VmConfigurationReplicationException(errorMessage, exception);
   }

   /**
    * Only fires a local event when config replication is unsupported; when it is supported, the
    * change is left to replicateVmVirtualHardwareVersionChange.
    */
   public void onVmVirtualHardwareVersionChanged(ManagedObjectReference vcVmRef,
         String virtualHardwareVersion) throws Exception {
      log.info("Replicated Virtual Machine "
            + vcVmRef.getValue() + " virtual hardware version changed to '"
            + virtualHardwareVersion + "'");

      ReplicationCapabilities caps = getReplicationCapabilities();

      // Without support for replicating VM config changes, only an event
      // about the change is fired.
      if (!caps.isReplicatingVmConfigSupported()) {
         fireVmVirtualHardwareChangedEvent(vcVmRef, virtualHardwareVersion);
      }
   }

   public void replicateVmVirtualHardwareVersionChange(ManagedObjectReference vcVmRef,
         String virtualHardwareVersion) throws Exception {
      log.info("Replicating Virtual Machine " + vcVmRef.getValue()
            + " virtual hardware version change to '" + virtualHardwareVersion
            + "'");

      // handleVmConfigReplicationFailure always throws, so a failed remote version check stops the
      // method here and nothing is changed locally.
      try {
         verifyRemoteSupportsHwVersion(virtualHardwareVersion);
      } catch (Exception e) {
         handleVmConfigReplicationFailure(vcVmRef, "config.version",
               virtualHardwareVersion, e);
      }

      ReplicationCapabilities caps = getReplicationCapabilities();

      // When config replication is unsupported, the remote call is skipped but the local version
      // below is still updated.
      if (caps.isReplicatingVmConfigSupported()) {
         try {
            Group remoteGroup = getRemoteGroup(true);

            remoteGroup.setVmHardwareVersion(vcVmRef.getValue(), virtualHardwareVersion);
         } catch (Exception e) {
            handleVmConfigReplicationFailure(vcVmRef, "config.version",
               virtualHardwareVersion, e);
         }
      }

      // Reached only when neither the check nor the remote update threw, so the local version
      // never gets ahead of a failed remote change.
      vmVirtualHardwareVersionChangedTx(vcVmRef, virtualHardwareVersion);
   }

   /**
    * Returns at once for a null or empty set. Any failure, including the rethrown replication
    * exception, marks the group configuration as error before the original exception is rethrown.
    */
   public void replicateVmDisksChange(
         Set<UpdatedDisk> updatedDisks,
         boolean reconfigureSecondary) throws Exception {
      if (updatedDisks == null || updatedDisks.isEmpty()) {
         return;
      }

      try {
         log.info("Replicate changes to existing disks on primary group: "
               + _getRef());

         loadPrimaryGroupTx();
         // Uses only the first VM; a group with no VMs throws here, and the outer catch turns that
         // into a group configuration error.
         VirtualMachineEntity vm = entity.getVirtualMachines().get(0);

         MoRef vcVmRef = new MoRef(com.vmware.vim.binding.vim.VirtualMachine.class, vm.getVcVmMoId());

         // Checks the capabilities of the pair rather than getReplicationCapabilities, which the
         // other change handlers use.
         ReplicationCapabilities caps = getPairReplicationCapabilities();

         if (caps.isReconfigureVmDisksSupported()) {
            try {
               // With reconfigureSecondary false, the remote group is left alone and only the
               // local disks are updated.
               if (reconfigureSecondary) {
                  SecondaryGroup group = getSecondaryGroup(true);

                  log.info("Replicate changes to existing disks on remote group: "
                        + group._getRef());

                  group.updateVmDisks(updatedDisks.toArray(new UpdatedDisk[0]));
               }
            } catch (Exception e) {
               // The handler throws, so vmDiskChangedTx is skipped and the outer catch records the
               // error.
               handleVmConfigReplicationFailure(vcVmRef, "updated disks", "", e);
            }

            vmDiskChangedTx(updatedDisks);
         } else {
            log.info("Remote site does not support updating existing source VM disks. " +
                  "So skip this operation.");
         }
      } catch (Exception e) {
         // Exceptions that are neither HmsMethodFault nor RuntimeFault are wrapped with the same
         // message only for the stored error; the caller still receives the original exception.
         HmsMethodFault methodFault = null;
         if (!(e instanceof HmsMethodFault) && !(e instanceof RuntimeFault)) {
            methodFault = new HmsMethodFault(e.getMessage());
         }

         setConfigurationStateAndError(Group.CommonInfo.ConfigurationState.error,
               methodFault != null ? methodFault : e);

         throw e;
      }
   }

   /**
    * Like replicateVmDisksChange, applies the disk set to the group's first VM, found through
    * getPrimaryVm by its VC MoId.
    */
   @Transactional
   private void vmDiskChangedTx(Set<UpdatedDisk> updatedDisks) throws InvalidState {
      String vcVmMoId = entity.getVirtualMachines().get(0).getVcVmMoId();

      PrimaryVirtualMachineEntity hmsVmEntity =
            (PrimaryVirtualMachineEntity) entity.getPrimaryVm(vcVmMoId);

      hmsVmEntity.updateDisks(updatedDisks);
   }

   /**
    * Looks up the stored VM by the reference's MoId and lets that entity fire the hardware change
    * event.
    */
   @Transactional
   protected void fireVmVirtualHardwareChangedEvent(ManagedObjectReference vcVmRef,
         String virtualHardwareVersion) {
      String vcVmMoId = vcVmRef.getValue();

      PrimaryVirtualMachineEntity hmsVmEntity =
            (PrimaryVirtualMachineEntity) entity.getPrimaryVm(vcVmMoId);

      // Fire an event about the hardware version change
      hmsVmEntity.fireVirtualHardwareChangeOccurredEvent(virtualHardwareVersion);
   }

   /**
    * Stores the new hardware version on the VM entity found by the reference's MoId.
    */
   @Transactional
   protected void vmVirtualHardwareVersionChangedTx(ManagedObjectReference vcVmRef,
         String virtualHardwareVersion) throws Exception {
      String vcVmMoId = vcVmRef.getValue();

      PrimaryVirtualMachineEntity hmsVmEntity =
            (PrimaryVirtualMachineEntity) entity.getPrimaryVm(vcVmMoId);

      hmsVmEntity.updateVmHardwareVersion(virtualHardwareVersion);
   }

   /**
    * Same pattern as the hardware-version handler: only an event is fired, and only when config
    * replication is unsupported.
    */
   public void onVmNameChanged(ManagedObjectReference vcVmRef, String name)
         throws Exception {
      log.info("Virtual Machine name changed to '" + name + "'");

      ReplicationCapabilities caps = getReplicationCapabilities();

      // Without support for replicating VM config changes, only an event
      // about the change is fired.
      if (!caps.isReplicatingVmConfigSupported()) {
         fireVmNameChangedEvent(vcVmRef, name);
      }
   }

   /**
    * A remote failure throws through handleVmConfigReplicationFailure, so vmNameChangedTx is
    * skipped. When config replication is unsupported, only the local name is changed.
    */
   public void replicateVmNameChange(ManagedObjectReference vcVmRef, String name)
         throws Exception {
      log.info("Replicating VM name change to '" + name + "'");

      ReplicationCapabilities caps = getReplicationCapabilities();

      if (caps.isReplicatingVmConfigSupported()) {
         try {
            Group group = getRemoteGroup(true);

            group.setVmName(vcVmRef.getValue(), name);
         } catch (Exception e) {
            handleVmConfigReplicationFailure(vcVmRef, "config.name", name, e);
         }
      }

      vmNameChangedTx(vcVmRef, name);
   }

}
