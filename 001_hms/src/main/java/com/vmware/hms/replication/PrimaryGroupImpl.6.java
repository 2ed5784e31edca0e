/*
 * Primary-site side of a replication group. It pushes VM hardware changes (CPU count, cores per
 * socket, memory, NIC MACs) to the group on the destination site when capabilities allow, and then
 * always records them in the local entity. It toggles data sets under the group lock, tracks RPO
 * violation values and posts violated or restored events to the local VC, and hands replication
 * errors to the sync manager. It also prepares reverse replication, either as a task that can
 * delete snapshots or by gathering config location, storage profile and disks. State changes to
 * the shared entity are made while holding a lock from lockManager, and calls to VC or to the
 * remote site are made outside that lock wherever the flow allows.
 */
package com.vmware.hms.replication;

import com.vmware.hms.HmsEvent;
import com.vmware.hms.HmsTaskManager;
import com.vmware.hms.NotInitializedException;
import com.vmware.hms.db.entities.PrimaryGroupEntity;
import com.vmware.hms.db.entities.VirtualMachineEntity;
import com.vmware.hms.fault.FaultFactory;
import com.vmware.hms.net.HmsServer;
import com.vmware.hms.net.HmsServerView;
import com.vmware.hms.replication.capabilities.ReplicationCapabilities;
import com.vmware.hms.replication.sync.ReplicationSyncManager;
import com.vmware.hms.replication.utils.DiskIdent;
import com.vmware.hms.task.TaskRunnable;
import com.vmware.hms.util.EventPoster;
import com.vmware.hms.util.ManagedEntityHelper;
import com.vmware.jvsl.sessions.net.PbmServer;
import com.vmware.jvsl.sessions.net.PbmServerView;
import com.vmware.jvsl.sessions.net.VcServerView;
import com.vmware.jvsl.util.MoRef;
import com.vmware.jvsl.util.PathHelper;
import com.vmware.vim.binding.hms.DatastorePath;
import com.vmware.vim.binding.hms.Group;
import com.vmware.vim.binding.hms.PrimaryGroup;
import com.vmware.vim.binding.hms.fault.HmsMethodFault;
import com.vmware.vim.binding.hms.remote.fault.HmsServerNotRegistered;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.pbm.profile.ResourceTypeEnum;
import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.binding.vim.vm.device.VirtualDisk;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;
import org.springframework.transaction.annotation.Transactional;

@Configurable(preConstruction = true)
public abstract class PrimaryGroupImpl<S extends Group.Spec> extends AbstractGroup<PrimaryGroupEntity>
                                                       implements PrimaryGroup {

   protected static final Logger log = LoggerFactory.getLogger(PrimaryGroupImpl.class);

   /**
    * Selects which registered HMS server getRemoteHmsView looks up; all remote calls from this
    * group go to that one site.
    */
   protected final UUID destinationSiteUuid;

   @Autowired
   protected HmsTaskManager taskManager;

   @Autowired
   private DatastoreInfoMap datastoreInfoMap;

   @Autowired
   protected ReplicationSyncManager syncManager;

   /**
    * Result of update rpo violation operation.
    */
   private static class UpdateRpoViolationResult {

      /**
       * RPO violation value stored on the entity before the current update, read just before it is
       * overwritten.
       */
      private final int lastRpoViolation;

      /**
       * Value just written as both current and last violation.
       */
      private final int newRpoViolation;

      /**
       * Moid of the group's first VM, captured inside the transaction so the event can later be
       * posted without reading the entity again.
       */
      private final String vcVmMoId;

      public UpdateRpoViolationResult(int lastRpoViolation, int newRpoViolation, String vcVmMoId) {
         this.lastRpoViolation = lastRpoViolation;
         this.newRpoViolation = newRpoViolation;
         this.vcVmMoId = vcVmMoId;
      }

      public int getLastRpoViolation() {
         return lastRpoViolation;
      }

      public int getNewRpoViolation() {
         return newRpoViolation;
      }

      public String getVcVmMoId() {
         return vcVmMoId;
      }
   }

   /**
    * Unlike the other VM change handlers, a name change is only applied locally and never sent to
    * the remote group.
    */
   @Transactional
   public void fireVmNameChangedEvent(ManagedObjectReference vcVmRef, String name) throws Exception {
      vmNameChangedTx(vcVmRef, name);
   }

   @Transactional
   protected void vmNameChangedTx(ManagedObjectReference vcVmRef, String name) throws Exception {

      ((PrimaryGroupEntity)entity).applyVmNameChange(vcVmRef, name);
   }

   /**
    * The remote group is updated first, and only when config replication is supported. A remote
    * failure is caught and passed to handleVmConfigReplicationFailure with the property path and
    * value as text. Unless that handler throws, the local entity is still updated afterwards.
    */
   public void replicateVmCpuCountChange(ManagedObjectReference vcVmRef, int cpuCount) throws Exception {

      ReplicationCapabilities caps = getReplicationCapabilities();
      if (caps.isReplicatingVmConfigSupported()) {
         try {
            Group group = getRemoteGroup(true);
            // The remote side gets only the VM reference's value string, not the full managed
            // object reference.
            group.setVmCpuCount(vcVmRef.getValue(), cpuCount);
         } catch (Exception e) {
            handleVmConfigReplicationFailure(vcVmRef, "config.hardware.numCPU", String.valueOf(cpuCount), e);
         }
      }

      vmCpuCountChangedTx(vcVmRef, cpuCount);
   }

   @Transactional
   protected void vmCpuCountChangedTx(ManagedObjectReference vcVmRef, int cpuCount) throws Exception {

      ((PrimaryGroupEntity)entity).applyVmCpuCountChange(vcVmRef, cpuCount);
   }

   /**
    * Same flow as the CPU count change: optional remote push, failure routed to the handler, then
    * the local entity update.
    */
   public void replicateVmCoresPerSocketChange(ManagedObjectReference vcVmRef, int coresPerSocket) throws Exception {

      ReplicationCapabilities caps = getReplicationCapabilities();
      if (caps.isReplicatingVmConfigSupported()) {
         try {
            Group group = getRemoteGroup(true);
            group.setVmCoresPerSocketCount(vcVmRef.getValue(), coresPerSocket);
         } catch (Exception e) {
            handleVmConfigReplicationFailure(vcVmRef, "config.hardware.numCoresPerSocket", String.valueOf(coresPerSocket), e);
         }
      }

      vmCoresPerSocketChangedTx(vcVmRef, coresPerSocket);
   }

   @Transactional
   protected void vmCoresPerSocketChangedTx(ManagedObjectReference vcVmRef, int coresPerSocket) throws Exception {

      ((PrimaryGroupEntity)entity).applyVmCoresPerSocketChange(vcVmRef, coresPerSocket);
   }

   /**
    * Same flow as the CPU count change, with memory given in MB.
    */
   public void replicateVmMemoryChange(ManagedObjectReference vcVmRef, int memoryMB) throws
                                                                                      Exception {

      ReplicationCapabilities caps = getReplicationCapabilities();
      if (caps.isReplicatingVmConfigSupported()) {
         try {
            Group group = getRemoteGroup(true);
            group.setVmMemoryMb(vcVmRef.getValue(), memoryMB);
         } catch (Exception e) {
            handleVmConfigReplicationFailure(vcVmRef, "config.hardware.memoryMB", String.valueOf(memoryMB), e);
         }
      }

      vmMemoryChangedTx(vcVmRef, memoryMB);
   }

   @Transactional
   protected void vmMemoryChangedTx(ManagedObjectReference vcVmRef, int memoryMB) {

      ((PrimaryGroupEntity)entity).applyVmMemoryChange(vcVmRef, memoryMB);
   }

   public void replicateVmNicMacsChange(ManagedObjectReference vcVmRef,
                                        List<String> nicMacs) throws Exception {

      ReplicationCapabilities caps = getReplicationCapabilities();
      if (caps.isReplicatingVmConfigSupported()) {
         // Converted once so the same array feeds both the remote call and the failure message.
         String[] nicMacsArray = nicMacs.toArray(new String[0]);

         try {
            Group group = getRemoteGroup(true);
            group.setVmNicMacs(vcVmRef.getValue(), nicMacsArray);
         } catch (Exception e) {
            handleVmConfigReplicationFailure(vcVmRef, "config.hardware.device (NIC MACs)", Arrays.toString(nicMacsArray), e);
         }
      }

      vmNicMacsChangedTx(vcVmRef, nicMacs);
   }

   @Transactional
   protected void vmNicMacsChangedTx(ManagedObjectReference vcVmRef,
                                     List<String> nicMacs) throws Exception {

      ((PrimaryGroupEntity)entity).applyVmNicMacsChange(vcVmRef, nicMacs);
   }

   /**
    * The group lock is held for the whole operation, with a 10 second wait. The local flag is
    * written before the remote call, so a remote failure leaves the local value changed. That
    * failure surfaces as an HMS fault.
    */
   @Override
   public void setDataSetsEnabled(boolean dataSetsEnabled) throws HmsMethodFault {

      String lockToken = null;
      try {
         // If locking throws, lockToken stays null and the finally block skips the release.
         lockToken = lockManager.lock(_getRef().getValue(), 10, TimeUnit.SECONDS);

         updateDataSetsEnabledTx(dataSetsEnabled);

         ReplicationCapabilities caps = getReplicationCapabilities();
         if (caps.isDataSetsReplicationSupported()) {
            Group group = getRemoteGroup(true);
            group.setDataSetsEnabled(dataSetsEnabled);
         }
      } catch (Exception e) {
         throw FaultFactory.newHmsFault(e);
      } finally {
         if (lockToken != null) {
            lockManager.release(lockToken);
         }
      }

   }

   @Transactional
   private void updateDataSetsEnabledTx(boolean dataSetsEnabled) {

      ((PrimaryGroupEntity) entity).setDataSetsEnabled(Boolean.valueOf(dataSetsEnabled));
   }

   /**
    * Asynchronous API form: the result or any exception is delivered through the future, never
    * thrown to the caller.
    */
   public void setDataSetsEnabled(boolean dataSetsEnabled, Future<Void> _f) {
      /* API call */
      try {
         setDataSetsEnabled(dataSetsEnabled);
         _f.set();
      } catch (Exception e) {
         _f.setException(e);
      }
   }

   /**
    * Writes the new value as the current violation and swaps it into the last violation. Example:
    * stored last 0, new 15 gives a result of (0, 15) and the stored last becomes 15. get(0) throws
    * if the group has no VMs, and rpoViolationChanged catches that.
    */
   @Transactional
   private UpdateRpoViolationResult updateCurrentRpoViolation(int newRpoViolation) {

      ((PrimaryGroupEntity)entity).setCurrentRpoViolation(newRpoViolation);
      final VirtualMachineEntity primaryVmEntity = ((PrimaryGroupEntity)entity).getVirtualMachines().get(0);
      final int lastRpoViolation = ((PrimaryGroupEntity)entity).getLastRpoViolation();
      ((PrimaryGroupEntity)entity).setLastRpoViolation(newRpoViolation);
      return new UpdateRpoViolationResult(lastRpoViolation, newRpoViolation, primaryVmEntity.getVcVmMoId());
   }

   public void rpoViolationChanged(int newRpoViolation) {
      final UpdateRpoViolationResult updateRpoViolationResult;
      try {
         // A 45 second lock covers only the entity update. The VC event is posted after the
         // release, so the VC call never holds the group lock.
         String lockToken = this.lock(45, TimeUnit.SECONDS);
         try {
            updateRpoViolationResult = updateCurrentRpoViolation(newRpoViolation);
         } finally {
            if (lockToken != null) {
               lockManager.release(lockToken);
            }
         }
         postCurrentRpoChangedEvent(updateRpoViolationResult);
      } catch (Exception e) {
         // Nothing is rethrown. If the update fails, no event is posted.
         log.error("Could not update primary group's currentRpoViolation value", e);
      }
   }

   /**
    * Failures are logged as warnings and never reach the caller.
    */
   private void postCurrentRpoChangedEvent(final UpdateRpoViolationResult updateRpoViolationResult) {
      try {
         VcServerView vcView = this.getLocalVcView(true);

         HmsEvent rpoViolationEvent = null;
         // Any positive value posts a violated event, including repeats such as (15, 20), which
         // posts a violation of 20 minutes.
         if (updateRpoViolationResult.getNewRpoViolation() > 0) {
            rpoViolationEvent = new RpoViolatedEvent(updateRpoViolationResult.getNewRpoViolation());
            log.trace("RPO violated by " + Integer.toString(updateRpoViolationResult.getNewRpoViolation()) + " minutes for group "
                      + this._getRef());
         } else if (updateRpoViolationResult.getLastRpoViolation() > 0
                    && updateRpoViolationResult.getNewRpoViolation() == 0) {
            rpoViolationEvent = new RpoRestoredEvent();
            log.trace("RPO of group " + this._getRef() + " is back in schedule");
         }
         if (rpoViolationEvent != null) {
            // The event is attached to the first VM of the group, not to the group itself.
            MoRef vmRef = new MoRef(com.vmware.vim.binding.vim.VirtualMachine.class, updateRpoViolationResult.getVcVmMoId());
            rpoViolationEvent.setManagedObject(vmRef);

            EventPoster.getInstance().postEvent(vcView, rpoViolationEvent);
         }
      } catch (Exception e) {
         log.warn("Posting an event to VC failed.", e);
      }
   }

   @Transactional
   private void updateGroupLastError(Exception newError) {

      ((PrimaryGroupEntity)entity).setLastError(newError);
   }

   public void replicationErrorChanged(Exception newError) {
      try {
         // Holds the group lock for up to 10 minutes while the last error is stored. The sync
         // manager is notified only after the release, and only if the store succeeded.
         String lockToken = this.lock(10, TimeUnit.MINUTES);
         try {
            updateGroupLastError(newError);
         } finally {
            lockManager.release(lockToken);
         }
         syncManager.notifyLastGroupErrorChanged(this._getRef().getValue(), newError);
      } catch (Exception e) {
         // Failures are logged with the new error and never thrown to the caller.
         log.error("Failed to handle changed last group error for group " + this._getRef().getValue()
                   + " the new error was " + newError, e);
      }
   }

   /**
    * Returns the HMS view of the remote HMS. If the admin view is true, the view is with maximum
    * permission.
    */
   protected HmsServerView getRemoteHmsView(boolean adminView) throws HmsServerNotRegistered,
                                                              NumberFormatException,
                                                              NotInitializedException,
                                                              InterruptedException,
                                                              ExecutionException {

      // An admin view is cast to HmsServerView, while the user view is returned as it is. Both
      // come from the server registered for destinationSiteUuid.
      HmsServer remoteHms = serverRegistry.getHmsServer(destinationSiteUuid);

      HmsServerView remoteHmsView = null;
      if (adminView) {
         remoteHmsView = (HmsServerView) remoteHms.getAdminView();
      } else {
         remoteHmsView = remoteHms.getUserView();
      }
      return remoteHmsView;
   }

   /**
    * Runs asynchronously on the "configure" executor and completes f through the task manager.
    * Only the first VM of the group is handled, and its snapshots are deleted only when
    * deleteSnapshots is true.
    */
   public void prepareReverseReplication(final boolean deleteSnapshots, Future<ManagedObjectReference> f) {
      TaskRunnable prepareReverseReplicationTask = new TaskRunnable() {

         @Override
         public void go() throws Exception {
             ManagedObjectReference vcVmRef = loadVmVcRefsAndNames()[0].getRef();
             if (deleteSnapshots) {
                deleteVmSnapshots(vcVmRef);
             }
             // Success is set only after the optional snapshot deletion returns, so an exception
             // from it leaves this line unreached.
             task.setStateSuccess();
         }

         @Override
         protected String getTaskInfo() {
            // Adds the group moid and the deleteSnapshots flag to the task description.
            return super.getTaskInfo() + "; groupMoId: " + _getRef().getValue()
               + "; deleteSnapshots: " + deleteSnapshots;
         }
      };

      taskManager.runTaskBuilder(prepareReverseReplicationTask).name("Prepare reverse replication").future(f).executorId("configure").run();
   }

   /**
    * Runs on the caller's thread while holding the group lock for the whole gathering, with a 45
    * second wait. The entity is reloaded first so the VM moid and the later instance UUID update
    * act on current data.
    */
   public void getReverseReplicationInfo(Future<Group.ReverseReplicationInfo> f) {
      String lockToken = null;
      try {
         lockToken = this.lock(45, TimeUnit.SECONDS);

         loadPrimaryGroupTx();
         final String vcVmMoid = entity.getVirtualMachines().get(0).getVcVmMoId();
         final ManagedObjectReference vcVmRef = new MoRef(com.vmware.vim.binding.vim.VirtualMachine.class, vcVmMoid);
         final VcServerView vcView = this.getLocalVcUserView();

         final ConfigInfo configInfo = com.vmware.hms.replication.utils.ConfigHelper.DiskUtils.getVmConfigInfo(vcVmRef, vcView);

         final String configFilesPath = configInfo.getFiles().getVmPathName();
         // The VM's config file path is split into datastore name, path and file name, so the
         // location can be expressed as a datastore reference plus path.
         final PathHelper.PathComponents pc = PathHelper.splitDatastorePath(configFilesPath);
         final String dsName = pc.getDatastoreName();
         final ManagedObjectReference dcRef = ManagedEntityHelper.getDatacenter(vcView, vcVmRef);
         // The datastore is looked up by name only within the VM's own datacenter. A null result
         // means no match there.
         final ManagedObjectReference dsRef = datastoreInfoMap.getDatastoreByNameAndDatacenter(dsName, dcRef);

         // The early return completes f with a plain Exception before the VM entity is touched or
         // persisted. The finally block still releases the lock.
         if (dsRef == null) {
            Exception ex = new Exception("Could not find datastore: " + dsName + " in datacenter: " + dcRef + " at primary site.");
            log.error("Error while getting reverse replication info", ex);
            f.setException(ex);
            return;
         }
         final DatastorePath configFilesDatastorePath = new DatastorePath();
         configFilesDatastorePath.setDatastore(dsRef);
         configFilesDatastorePath.setPath(pc.getPath());
         configFilesDatastorePath.setFileName(pc.getFileName());

         final PbmServer pbmSrv = getServerRegistry().getLocalPbmServer();
         final PbmServerView pbm = (PbmServerView) pbmSrv.getAdminView();

         // Storage profile of the VM itself, read through an admin view of the local PBM server.
         final ProfileId profileId = com.vmware.hms.replication.utils.ConfigHelper.DiskUtils.getVmProfileId(
                                        vcVmRef, pbm, ResourceTypeEnum.STORAGE);

         final Map<DiskIdent, VirtualDisk> vmDisks = com.vmware.hms.replication.utils.ConfigHelper.DiskUtils.getVirtualDisks(
                                                        vcVmRef,
                                                        configInfo,
                                                        vcView,
                                                        log);

         final VirtualMachineEntity vmEntity = (VirtualMachineEntity) this.entity.getVirtualMachines().get(0);
         // Marked with the group's moid only after the datastore check passes, and persisted
         // before the replicated disks are collected.
         vmEntity.setInstanceUuidAsRecovered(this._getRef().getValue());
         persistPrimaryGroupTx();

         // The disk list is built from all of the VM's disks, the VM entity and the PBM view.
         List<Group.ReverseReplicationInfo.ReverseReplicationDisk> replicatedVirtualDisks = getReplicatedVirtualDisks(vmDisks, vmEntity, vcVmRef, pbm);

         final Group.ReverseReplicationInfo reverseReplInfo = new Group.ReverseReplicationInfo();
         reverseReplInfo.setOriginalConfigFilesLocation(configFilesDatastorePath);
         reverseReplInfo.setStorageProfileId(profileId);
         reverseReplInfo.setOriginalDisks(replicatedVirtualDisks.toArray(new Group.ReverseReplicationInfo.ReverseReplicationDisk[0]));
         f.set(reverseReplInfo);
      } catch (Exception ex) {
         log.error("Failed to prepare group '" + this._getRef() + "' for reverse replication.", ex);
         // Other failures go through FaultFactory.unpackFault before they are set on the future,
         // unlike the missing-datastore case above.
         f.setException(FaultFactory.unpackFault(ex));
      } finally {
         if (lockToken != null) {
            lockManager.release(lockToken);
         }
      }
   }
}
