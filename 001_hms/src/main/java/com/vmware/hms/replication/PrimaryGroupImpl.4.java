/*
 * Runs the replication group's source-side operations: a full sync of every VM in the group, pause
 * and resume, reads of the group's info that answer through futures, and updates to the persisted
 * configuration state and error. Long operations are handed to taskManager on named executors, and
 * their task reference goes back through the caller's Future. Read helpers catch every exception
 * and turn it into a fault with FaultFactory.unpackFault. Shared state lives in the inherited
 * entity field, so readers call loadPrimaryGroupTx before they touch it. Each subclass fixes the
 * spec type S.
 */
package com.vmware.hms.replication;
import com.vmware.hms.HmsTask;
import com.vmware.hms.HmsTaskManager;
import com.vmware.hms.db.entities.FaultEntity;
import com.vmware.hms.db.entities.PrimaryGroupEntity;
import com.vmware.hms.db.entities.VirtualMachineEntity;
import com.vmware.hms.db.repository.PrimaryGroupExtendedInfoRepository;
import com.vmware.hms.db.repository.PrimaryGroupInstanceRepository;
import com.vmware.hms.fault.FaultFactory;
import com.vmware.hms.replication.utils.ConfigHelper;
import com.vmware.hms.task.TaskRunnable;
import com.vmware.hms.util.ManagedObjectNameAndReference;
import com.vmware.hms.util.VcTaskMonitor;
import com.vmware.jvsl.util.MoRef;
import com.vmware.vim.binding.hms.Group;
import com.vmware.vim.binding.hms.OutgoingReplicationTabularInfo;
import com.vmware.vim.binding.hms.PrimaryGroup;
import com.vmware.vim.binding.hms.ReplicationTabularInfo;
import com.vmware.vim.binding.hms.fault.GroupFullSyncFault;
import com.vmware.vim.binding.hms.fault.VmFullSyncFault;
import com.vmware.vim.binding.vim.HbrManager;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vim.fault.InvalidState;
import com.vmware.vim.binding.vim.fault.ReplicationVmFault;
import com.vmware.vim.binding.vim.fault.TaskInProgress;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.binding.vmodl.fault.NotImplemented;
import com.vmware.vim.vmomi.core.Future;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * With preConstruction set, Spring injects the autowired fields before the constructor body runs,
 * so constructors may already use the repositories and taskManager.
 */
@Configurable(preConstruction = true)
public abstract class PrimaryGroupImpl<S extends Group.Spec> extends
      AbstractGroup<PrimaryGroupEntity> implements PrimaryGroup {

   /**
    * Static and protected, so subclasses log through the same logger.
    */
   protected static final Logger log = LoggerFactory.getLogger(PrimaryGroupImpl.class);

   /**
    * Used only by getPrimaryExtendedInfo, which reads by the group's MoId value instead of going
    * through entity.
    */
   @Autowired
   private PrimaryGroupExtendedInfoRepository primaryGroupExtendedInfoRepository;

   /**
    * Used only to decide hasInstance in getInfoImpl: a record found for this group's MoId means
    * true.
    */
   @Autowired
   private PrimaryGroupInstanceRepository groupInstanceInfoRepository;

   @Autowired
   protected HmsTaskManager taskManager;

   /**
    * A null preserveReplicaDisks counts as false, so replica disks are kept only when the caller
    * passes true.
    */
   @Override
   public void destroy(Boolean preserveReplicaDisks, Future<ManagedObjectReference> fTask) {
      if (preserveReplicaDisks == null) {
         preserveReplicaDisks = false;
      }
      // The operation label and the preserve flag are passed through with fixed flags; the work
      // and the task reporting are done by unconfigure.
      unconfigure(fTask, true, true, true, false, "unconfigure",
                  preserveReplicaDisks.booleanValue());
   }

   /**
    * Pause and resume share setPaused and differ only in the boolean.
    */
   public void pause(Future<ManagedObjectReference> fTask) {
      setPaused(true, fTask);
   }

   public void resume(Future<ManagedObjectReference> fTask) {
      setPaused(false, fTask);
   }

   /**
    * The runnable's go() does all the work in fullSyncWithTask on the "full-sync" executor, so the
    * caller only gets the task reference through fTask.
    */
   public void fullSync(Future<ManagedObjectReference> fTask) {
      TaskRunnable fullSyncTask = new TaskRunnable() {
         @Override
         public void go() {
            log.info("'Full sync' task created successfully for group "
                     + _getRef().getValue());
            fullSyncWithTask(task);
         }

         @Override
         protected String getTaskInfo() {
            // Adds the group MoId to the base task description so log lines can be traced to the
            // group.
            return super.getTaskInfo() + "; groupMoId: " + _getRef().getValue();
         }
      };
      taskManager.runTaskBuilder(fullSyncTask).name("Full sync").future(fTask)
            .executorId("full-sync").run();
   }

   public void loadPrimaryGroupTx() {
      loadPrimaryGroupTx(false);
   }

   /**
    * Runs in a read-only transaction; with prefetchSpec false nothing is loaded beyond opening
    * that transaction.
    */
   @Transactional(readOnly=true)
   public void loadPrimaryGroupTx(boolean prefetchSpec) {
      if (prefetchSpec) {
         prefetchSpec();
      }
   }

   /**
    * Wraps persistPrimaryGroup in a transaction; an InvalidState from it reaches the caller.
    */
   @Transactional
   private void persistPrimaryGroupTx() throws InvalidState {
      persistPrimaryGroup();
   }

   /**
    * Triggers a full sync for every VM of the group and reports the
    * state/progress/errors through the given task.
    */
   private void fullSyncWithTask(HmsTask task) {
      try {
         // The task shows as running before the lock wait starts, so a client sees progress while
         // the group lock is contended.
         task.setStateRunning();

         String token = null;
         try {
            // Waits at most 10 seconds. token stays null unless the lock was taken, and a failure
            // here is reported by the outer catch as a GroupFullSyncFault.
            token = lock(10, TimeUnit.SECONDS);
            loadPrimaryGroupTx();

            HbrManager hbrManager = getLocalVcUserView().getHbrManager();
            // The order of this list matters: taskRefs.get(i) must belong to vms.get(i) in the
            // wait loop below.
            List<? extends VirtualMachineEntity> vms = entity
                  .getVirtualMachines();
            List<ManagedObjectReference> taskRefs = new ArrayList<ManagedObjectReference>(
                  vms.size());
            // All syncs are started before any wait, so they run side by side. If starting one VM
            // throws, tasks already started are not waited on and the whole operation fails
            // through the outer catch.
            for (VirtualMachineEntity vme : vms) {
               MoRef vmRef = new MoRef(com.vmware.vim.binding.vim.VirtualMachine.class,
                     vme.getVcVmMoId());
               taskRefs.add(hbrManager.fullSync(vmRef));
            }

            // Holds the last error seen, and only that one decides the fault type. Earlier errors
            // only add their VM to failedVms.
            Exception theTaskError = null;
            List<ManagedObjectNameAndReference> failedVms = new ArrayList<>();
            for (int i = 0; i < taskRefs.size(); i++) {
               String vcVmMoid = vms.get(i).getVcVmMoId();
               // Waits for each VM's task in list order. A VM whose task ended with an error is
               // recorded and the loop goes on, so every VM's result is collected.
               TaskInfo resultInfo = VcTaskMonitor.waitForCompletingTaskInfo(
                     getLocalVcUserView(), taskRefs.get(i), "Full sync for vm " + vcVmMoid);
               Exception taskError = resultInfo.getError();
               if (taskError != null) {
                  //
                  // Report VMs that encountered error during full sync to the
                  // client
                  //
                  theTaskError = taskError;
                  failedVms.add(newVmVcRefAndName(vms.get(i)
                        .getVcVmMoId(), vms.get(i).getName()));
                  log.error("Unable to trigger full sync for vm \"" + vcVmMoid
                        + "\".\nThe error (" + taskError.getClass().getName()
                        + ") is: \"" + taskError.getMessage() + "\".");
               }
            }
            // Progress jumps to 80 only after every per-VM task has finished, just before the
            // final state is set.
            task.updateProgress(80);

            // For example, if VM a fails with TaskInProgress and then VM b with
            // ReplicationVmFault, the last error is the ReplicationVmFault, so a
            // GroupFullSyncFault is reported.
            if (failedVms.size() > 0) {
               RuntimeException e;
               if (theTaskError instanceof TaskInProgress) {
                  //
                  // Report the TaskInProgress fault unchanged.
                  //
                  e = (TaskInProgress) theTaskError;
               } else if (theTaskError instanceof ReplicationVmFault) {
                  // A VM-level replication fault is wrapped as the group-level fault, with the
                  // original error as its cause.
                  e = FaultFactory.newMethodFault(GroupFullSyncFault.class,
                        "Full sync failed.", theTaskError);
               } else {
                  //
                  // Report the VMs on which full sync failed along with other
                  // error to the client.
                  //
                  String failedVmNames = ConfigHelper.getVmNamesListAsString(failedVms);
                  String message = "Full sync failed for virtual machines: " + failedVmNames + ".";
                  e = new VmFullSyncFault(null, failedVmNames);
                  ((MethodFault)e).setMessage(message);
               }
               task.setStateError(e);
            } else {
               task.setStateSuccess();
            }
         } finally {
            // Releases in finally only when the lock was actually taken, so the lock is never left
            // held after an error or a release attempted without a token.
            if (token != null) {
               lockManager.release(token);
            }
         }
      } catch (Exception ex) {
         log.error("Group full sync failed", ex);
         GroupFullSyncFault fault = FaultFactory.newMethodFault(
               GroupFullSyncFault.class, "Full sync failed.", ex);
         task.setStateError(fault);
      }
   }

   /**
    * This method handles both Pause and Resume task of primary group.
    * If parameter paused is true it creates a task to pause the group
    * otherwise it creates a task to resume the group.
    * @param paused
    * @param fTask
    */
   private void setPaused(boolean paused, Future<ManagedObjectReference> fTask) {

      // The same name labels the task and goes to the workflow.
      String taskName = paused ? "Pause" : "Resume";
      String taskTypeId = paused ? "PauseReplicationTask" : "ResumeReplicationTask";
      // The group's first VM becomes the task's target object. It is null for an empty group or
      // when loading fails, and the task still runs.
      ManagedObjectReference vmRef = safeGetReplicatedVmRef();

      // The workflow gets the group MoId string rather than this object, and runs on the
      // "pause-resume" executor.
      taskManager.runTaskBuilder(new PauseOrResumePrimaryGroupWorkflow(
            _getRef().getValue(), paused, taskName)).name(taskName).typeId(taskTypeId)
            .targetVcObject(vmRef).future(fTask).executorId("pause-resume").run();
   }

   /**
    * Pairs the display name with a reference typed as a VirtualMachine and built from the stored
    * MoId.
    */
   private ManagedObjectNameAndReference newVmVcRefAndName(String vmVcMoId, String name) {
      return new ManagedObjectNameAndReference(name,
            new MoRef(com.vmware.vim.binding.vim.VirtualMachine.class, vmVcMoId));
   }

   /**
    * Keeps the entity's VM order; a group with no VMs gives an empty list, never null.
    */
   @Transactional(readOnly=true)
   public List<ManagedObjectNameAndReference> loadVmVcRefsAndNamesAsList() {
      Collection<? extends VirtualMachineEntity> vms = entity.getVirtualMachines();
      List<ManagedObjectNameAndReference> list = new LinkedList<ManagedObjectNameAndReference>();
      for (VirtualMachineEntity vm: vms) {
         ManagedObjectNameAndReference item = newVmVcRefAndName(vm.getVcVmMoId(), vm.getName());
         list.add(item);
      }
      return list;
   }

   private ManagedObjectNameAndReference[] loadVmVcRefsAndNames() {
      List<ManagedObjectNameAndReference> refs = loadVmVcRefsAndNamesAsList();
      return refs.toArray(new ManagedObjectNameAndReference[refs.size()]);
   }

   /**
    * Returns the ref of the first replicated VM, or null if it cannot be loaded.
    * @return
    */
   public ManagedObjectReference safeGetReplicatedVmRef() {
      ManagedObjectReference vmRef = null;
      try {
         ManagedObjectNameAndReference vmNamesAndRefs[] = loadVmVcRefsAndNames();
         // With an empty group the array has length 0, and null is returned instead of indexing.
         vmRef = vmNamesAndRefs.length > 0 ? vmNamesAndRefs[0].getRef() : null;
      } catch (Exception e) {
         log.error("Failed to obtain replicated VM ref for group '" + _getRef() + "'");
      }
      return vmRef;
   }

   @Override
   public Group.Info getInfoImpl() {
      // Starts from the entity's info and adds the site UUID of the server this code runs on.
      Group.Info result = entity.getInfo();
      result.setSourceSiteUuid(serverRegistry.getThisServer().getSiteUuid().toString());
      result.setHasInstance(groupInstanceInfoRepository.findByGroupMoId(_getRef().getValue())
            != null);
      return result;
   }

   /**
    * Maps a null result to ManagedObjectNotFound for this group and any exception to an unpacked
    * fault; the other getters follow the same pattern.
    */
   public void getPrimaryInfo(Future<PrimaryGroup.PrimaryInfo> fPrimaryInfo) {
      try {
         PrimaryInfo primaryInfo = getPrimaryInfo();
         if (primaryInfo == null) {
            fPrimaryInfo.setException(new ManagedObjectNotFound(_getRef()));
         } else {
            fPrimaryInfo.set(primaryInfo);
         }
      } catch (Exception e) {
         log.error("Failed to get primary info for group " + _getRef().getValue(), e);
         fPrimaryInfo.setException(FaultFactory.unpackFault(e));
      }
   }

   @Transactional(readOnly=true)
   public PrimaryInfo getPrimaryInfo() {
      // The group is loaded before entity is read, in the same read-only transaction.
      loadPrimaryGroupTx();
      return entity.getPrimaryInfo();
   }

   @Transactional(readOnly=true)
   private Group.ExtendedInfo getExtendedInfoInternal() {
      return entity.getExtendedInfo();
   }

   public void getExtendedInfo(Future<Group.ExtendedInfo> fExtendedInfo) {
      try {
         Group.ExtendedInfo eInfo = getExtendedInfoInternal();
         if (eInfo == null) {
            fExtendedInfo.setException(new ManagedObjectNotFound(_getRef()));
         } else {
            fExtendedInfo.set(eInfo);
         }
      } catch (Exception e) {
         log.error("Failed to get extended info for group " + _getRef().getValue() + ": "
               + e.toString(), e);
         fExtendedInfo.setException(FaultFactory.unpackFault(e));
      }
   }

   public void getPrimaryExtendedInfo(Future<PrimaryExtendedInfo> fPrimaryExtendedInfo) {
      try {
         PrimaryExtendedInfo eInfo = getPrimaryExtendedInfo();
         if (eInfo == null) {
            fPrimaryExtendedInfo.setException(new ManagedObjectNotFound(_getRef()));
         } else {
            fPrimaryExtendedInfo.set(eInfo);
         }
      } catch (Exception e) {
         log.error("Failed to get primary extended info for group " + _getRef().getValue(), e);
         fPrimaryExtendedInfo.setException(FaultFactory.unpackFault(e));
      }
   }

   /**
    * Reads straight from the repository by MoId, so it does not depend on entity having been
    * loaded.
    */
   public PrimaryGroup.PrimaryExtendedInfo getPrimaryExtendedInfo() {
      PrimaryGroup.PrimaryExtendedInfo info = primaryGroupExtendedInfoRepository
            .readPrimaryGroup(_getRef().getValue());
      return info;
   }

   @Transactional(readOnly=true)
   private OutgoingReplicationTabularInfo getTabularInfoInternal() {
      return entity.getTabularInfo();
   }

   /**
    * Unlike the other getters, a null tabular info is set on the future as is and does not become
    * ManagedObjectNotFound.
    */
   public void getTabularInfo(Future<ReplicationTabularInfo> f) {
      try {
         OutgoingReplicationTabularInfo tabularInfo = getTabularInfoInternal();
         f.set(tabularInfo);
      } catch (Exception e) {
         log.error("Failed to get tabular info for outgoing replication "
               + _getRef().getValue() + ": " + e.toString(), e);
         f.setException(FaultFactory.unpackFault(e));
      }
   }

   /**
    * Always fails the future with NotImplemented and ignores its arguments.
    */
   public void remoteSetConfigurationState(Group.VersionedConfigurationState configurationState,
         Exception configurationError, Future<Group.VersionedStatus> f) {
      NotImplemented fault = new NotImplemented();
      fault.setMessage("This method is to be called on secondary groups only. "
                     + "You are currently calling it on a primary group.");
      f.setException(fault);
   }

   public Group.CommonInfo.ConfigurationState getConfigurationState() {
      return entity.getConfigurationState();
   }

   private void setConfigurationState(Group.CommonInfo.ConfigurationState newState) {
      entity.setConfigurationState(newState);
   }

   /**
    * Returns null when no error entity is stored; otherwise it returns the exception the stored
    * entity rebuilds.
    */
   public Exception getConfigurationError() {
      Exception fault = null;
      FaultEntity faultEntity = entity.getConfigurationError();
      if (faultEntity != null) {
         fault = faultEntity.getException();
      }
      return fault;
   }

   /**
    * Joins the caller's transaction if one exists, so the error is saved together with the state
    * change.
    */
   @Transactional(propagation=Propagation.REQUIRED)
   private void setConfigurationError(Exception exception) {
      entity.setConfigurationError(FaultFactory.newFaultEntity(exception));
   }

   public void setConfigurationStateAndError(Group.CommonInfo.ConfigurationState state,
                                             Exception error) {
      // Same as the three-argument form with a null operationId.
      setConfigurationStateAndError(state, error, null);
   }

   /**
    * Set state and error.
    * @param state
    * @param error
    * @param operationId
    */
   @Transactional(propagation=Propagation.REQUIRED)
   public void setConfigurationStateAndError(Group.CommonInfo.ConfigurationState state,
                                             Exception error, String operationId) {
      // Loads the group first so the comparison below uses the stored state.
      loadPrimaryGroupTx();

      Group.CommonInfo.ConfigurationState oldState = getConfigurationState();
      // When the state is unchanged nothing is written, and a non-null error passed in is dropped
      // too.
      if (!oldState.equals(state)) {
         log.info("Changing configuration state of group '" + _getRef().getValue() + "' from '"
                  + oldState + "' to '" + state + "'");
         setConfigurationState(state);
         // A null error leaves the previously stored error in place.
         if (error != null) {
            setConfigurationError(error);
         }
         persistPrimaryGroup();
      }
   }

   /**
    * Set state and error, using the state from the entity (no lock is acquired).
    * The new state must not be lower than the current state.
    *
    * @throws InvalidState if the new state has lower order than the current state
    */
   @Transactional(rollbackFor=InvalidState.class)
   public long setConfigurationStateAndErrorTx(Group.CommonInfo.ConfigurationState state,
                                              Exception error) throws InvalidState {
      Group.CommonInfo.ConfigurationState currentState = getConfigurationState();
      // Uses the ordering of ConfigurationState: moving to a later or equal state is allowed, and
      // equal rewrites the same value and still persists. Moving to an earlier one throws before
      // anything changes.
      if (currentState.compareTo(state) > 0) {
         InvalidState fault = new InvalidState();
         fault.setMessage("You cannot set state to be lower than the current state");
         throw fault;
      }

      setConfigurationState(state);
      if (error != null) {
         // Update error only when the new error exist, otherwise keep the last error
         setConfigurationError(error);
      }
      persistPrimaryGroup();

      // The version is read after persisting, so the caller gets the version that matches this
      // write.
      return entity.getVersion();
   }

   /**
    * Forces re-loading the VMs.
    */
   @Transactional(readOnly=true)
   protected void loadVms() {
      // Touching the collection inside a read-only transaction makes it load now rather than
      // lazily later.
      entity.getVirtualMachines();
   }

   /**
    * Return true if the primary group is configured.
    */
   public boolean isConfigured() {
      // Delegates to the entity's own check, so entity must already be set.
      return entity.isConfigured();
   }
}
