/*
 * Cleans up after a test recovery of one secondary group. It loads the group and takes the group's
 * recovery-operation lock, then picks a vCenter view. If a test recovery VM is recorded, it either
 * reloads that VM from the placeholder path or powers it off and unregisters it, then clears the
 * stored VM references. Last, it reverts the group image when that image is a test-bubble image.
 * go() is the only entry point and needs the Spring-injected fields plus a task, which comes from
 * setTask or, for startup runs, from the constructor.
 */
package com.vmware.hms.recovery;

import com.vmware.hms.HmsTask;
import com.vmware.hms.HmsTaskManager;
import com.vmware.hms.db.entities.SecondaryGroupEntity;
import com.vmware.hms.db.entities.SecondaryVirtualMachineEntity;
import com.vmware.hms.db.repository.SecondaryGroupRepository;
import com.vmware.hms.net.ServerRegistryHms;
import com.vmware.hms.replication.SecondaryGroupImpl;
import com.vmware.hms.server.GroupFactory;
import com.vmware.hms.task.TaskRunnable;
import com.vmware.hms.util.VcTaskMonitor;
import com.vmware.hms.vlsi.SynchronousFuture;
import com.vmware.jvsl.sessions.net.VcServer;
import com.vmware.jvsl.sessions.net.VcServerView;
import com.vmware.jvsl.util.MoRef;
import com.vmware.vim.binding.hms.Group;
import com.vmware.vim.binding.hms.GroupImage;
import com.vmware.vim.binding.hms.ReplicaManager;
import com.vmware.vim.binding.hms.fault.recovery.OngoingRecoveryFault;
import com.vmware.vim.binding.hms.fault.recovery.OngoingTestCleanupFault;
import com.vmware.vim.binding.hms.fault.recovery.OngoingTestRecoveryFault;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.vmomi.core.Future;

import java.util.concurrent.ExecutionException;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;
import org.springframework.transaction.annotation.Transactional;

// Workflow for test cleanup operations on a secondary group
@Configurable
public class TestCleanupSecondaryWorkflow extends TaskRunnable {
   /**
    * Logs under the fixed category "hms.recovery" rather than this class name.
    */
   private static final Logger log = LoggerFactory.getLogger("hms.recovery");

   @Autowired
   private HmsTaskManager hmsTaskManager;

   @Autowired
   private ReplicaManager replicaManager;

   @Autowired
   private GroupFactory groupFactory;

   @Autowired
   private ServerRegistryHms serverRegistry;

   @Autowired
   private SecondaryGroupRepository groupRepo;

   @Autowired
   private RecoveryUtils recoveryUtils;

   @Autowired
   private RecoveryStateHelper stateHelper;

   /**
    * Checked in both constructors to be non-null and non-empty, so every repository and helper
    * call receives a real id.
    */
   private final String groupMoId;
   /**
    * Set by loadSecondaryGroup at the start of go(); every helper reads it, so none may run before
    * that call.
    */
   private SecondaryGroupImpl<?, ?> secondaryGroup;
   /**
    * Chosen by initVcViews; unregisterVm and reloadFromPath use it, which is why go() calls
    * initVcViews before the VM handling.
    */
   private VcServerView vcView;
   /**
    * Chooses the admin view over the user view and makes the constructor supply a CleanupTask.
    */
   private final boolean isStartupCleanup;

   /**
    * Passed to the group's start, success and failure updates; it comes from the three-argument
    * constructor or, if still null, from the task set in setTask.
    */
   private String operationId;

   // Use this constructor when test cleanup is being called internally without a task
   // i.e. during startup
   public TestCleanupSecondaryWorkflow(String groupMoId, boolean isStartupCleanup) {
      super();
      if (StringUtils.isEmpty(groupMoId)) {
         throw new IllegalArgumentException("The 'groupMoId' cannot be null or empty.");
      }

      this.groupMoId = groupMoId;
      this.isStartupCleanup = isStartupCleanup;

      // If this is during startup no tasks are created so create one - created a dummy task class
      if (isStartupCleanup) {
         // Startup runs get a CleanupTask whose state and progress calls do nothing; setTask is
         // not called here, so with this constructor operationId stays null.
         task = new CleanupTask();
      }
   }

   // Use this constructor when test cleanup is being called internally with
   // an operation id
   public TestCleanupSecondaryWorkflow(String groupMoId, boolean isStartupCleanup, String operationId) {
      super();
      // Stored before groupMoId is validated, but an empty groupMoId still throws, so no
      // half-built object escapes.
      this.operationId = operationId;
      if (StringUtils.isEmpty(groupMoId)) {
         throw new IllegalArgumentException("The 'groupMoId' cannot be null or empty.");
      }
      this.groupMoId = groupMoId;
      this.isStartupCleanup = isStartupCleanup;
      // If this is during startup no tasks are created so create one
      if (isStartupCleanup) {
         task = new CleanupTask();
      }
   }

   @Override
   public void setTask(HmsTask task) {
      super.setTask(task);
      // An explicit operation id wins; only when none was given does the task's moref value fill
      // it, e.g. a task with value "task-1" yields operationId "task-1". A null task leaves it
      // unchanged.
      if (operationId == null && task != null) { // setting the moid as the operation id
         operationId = task._getRef().getValue();
      }
   }

   @Override
   public void go() throws Exception {
      // Runs outside the try, so a missing group escapes go() as ManagedObjectNotFound without
      // touching task state or the lock.
      loadSecondaryGroup();
      String msg = " test cleanup for group : " + groupMoId;
      log.info("Starting" + msg);
      try {
         // If one of the ongoing-operation faults is thrown, the matching catch below only marks
         // the task failed; it does not reset the lock or record a group failure.
         task.setStateRunning();

         // Set the lock on recovery operations if not set (a startup cleanup reruns one that set it)
         if (!isStartupCleanup) {
            stateHelper.checkAndSetRecoveryOperation(
                  groupMoId, SecondaryGroupEntity.RecoveryOpState.CLEANUP_OP_IN_PROGRESS);
         }

         // Create views from the ServerRegistry.
         initVcViews();

         // Update the start of test cleanup only for internally managed groups
         if (RecoveryStateHelper.isInternallyManaged(groupMoId)) {
            secondaryGroup.updateStartTestCleanup(operationId);
         }

         // Get the test recovery vm moref
         ManagedObjectReference testRecoveryVm = getTestRecoveryVm();
         // Null means no test VM is recorded, so the VM handling and the database reset are
         // skipped and only the image revert runs.
         if (testRecoveryVm != null) {
            // Get placeholder vm path
            String placeholderVmPath = getPlaceholderVmPath();
            // With a placeholder path the same VM moref is reloaded from that path through
            // RecoveryUtils; without one the VM is removed from inventory instead.
            if (placeholderVmPath != null) {
               // Reload test recovery vm
               reloadFromPath(testRecoveryVm, placeholderVmPath);
            } else {
               // Unregister the test recovery vm
               unregisterVm(testRecoveryVm);
            }
            // Clear the test recovery vm moRef and placeholder path from db
            resetTestRecoveryVm();
         }
         task.updateProgress(30);
         // Revert the image under test
         revertTestBubbleImage();
         task.updateProgress(70);

         // Success
         if (RecoveryStateHelper.isInternallyManaged(groupMoId)) {
            // Success is recorded on the group before the lock is released, so the group status is
            // final when another operation can start.
            secondaryGroup.updateSuccessfulTestCleanup(operationId);
         }

         // Reset the operation
         stateHelper.resetRecoveryOperation(groupMoId);
         task.updateProgress(100);
         task.setStateSuccess();
      } catch (OngoingTestRecoveryFault ex) {
         log.error("There's an ongoing test recovery for "+groupMoId, ex);
         task.setStateError(ex);
      } catch (OngoingTestCleanupFault ex) {
         log.error("There's an ongoing test clean up " + groupMoId, ex);
         task.setStateError(ex);
      } catch (OngoingRecoveryFault ex) {
         log.error("There's an ongoing recovery for " + groupMoId, ex);
         task.setStateError(ex);
      } catch (Exception ex) {
         log.error("Error while trying to test clean up group " + groupMoId, ex);
         // Any other failure is recorded on internally managed groups and the lock is released, so
         // a failed cleanup does not block later operations.
         if (RecoveryStateHelper.isInternallyManaged(groupMoId)) {
            secondaryGroup.updateFailedTestCleanup(ex, this.operationId);
         }
         stateHelper.resetRecoveryOperation(groupMoId);
         task.setStateError(ex);
      }
      // Logged on every path that reaches the end of go(), including the handled faults above.
      log.info("Completed" + msg);
   }

   private void revertTestBubbleImage() throws InterruptedException,
         ExecutionException, Exception {
      // The binding API delivers results into a future; get() on this SynchronousFuture is how the
      // result is read back here, and any call failure surfaces from get().
      Future<GroupImage> fTestImage = new SynchronousFuture<>();
      this.replicaManager.getGroupImage(secondaryGroup._getRef(), fTestImage);
      GroupImage testImage = fTestImage.get();
      // Revert test bubble
      if (testImage != null && testImage.isTestBubbleImage) {
         revertImage(secondaryGroup, testImage.getId());
      }
   }

   private ManagedObjectReference getTestRecoveryVm() throws InterruptedException,
         ExecutionException {
      Future<Group.ExtendedInfo> fExtendedInfo = new SynchronousFuture<>();
      secondaryGroup.getExtendedInfo(fExtendedInfo);
      Group.ExtendedInfo info = fExtendedInfo.get();
      // TODO: Don't use info.getVm()[0]
      return info.getVm()[0].getTestRecoveryVm();
   }

   private void initVcViews() throws InterruptedException, ExecutionException {
      VcServer vcServer = this.serverRegistry.getLocalVcServer();
      // Normal runs act through the user view; startup cleanup acts through the admin view.
      if (!isStartupCleanup) {
         this.vcView = vcServer.getVcUserView();
      } else {
         this.vcView = (VcServerView) vcServer.getAdminView();
      }
   }

   private void unregisterVm(ManagedObjectReference vmRef) throws Exception {
      log.trace(String.format("Unregistering VM %s", vmRef.getValue()));

      VirtualMachine vm = this.vcView.createStub(VirtualMachine.class, vmRef);
      ManagedObjectReference powerOffMoRef = null;

      try {
         // Only a powered-on VM is powered off first; any other power state goes straight to
         // unregistering.
         if (VirtualMachine.PowerState.poweredOn == vm.getRuntime().getPowerState()) {
            powerOffMoRef = vm.powerOff();
         }
      }
      catch (ManagedObjectNotFound mofex) {
         // A VM that no longer exists ends the method without unregistering; go() still clears the
         // stored references afterwards.
         log.info("Could not find vm with moid " + vmRef.getValue());
         // if the vm doesn't exist, count it as success
         return;
      }

      if (powerOffMoRef != null) {
         TaskInfo taskInfo = VcTaskMonitor.waitForCompletingTaskInfo(this.vcView,
               powerOffMoRef, "Power off vm " + vmRef);

         // Waits for the power-off task; any end state other than success rethrows the task's
         // error, so the VM is not unregistered.
         if (taskInfo.getState() != TaskInfo.State.success) {
            log.error("Failed to power off vm " + vm._getRef());
            throw taskInfo.getError();
         }
      }

      // Unregister vm
      log.debug("Unregistering vm " + vmRef.getValue());
      vm.unregister();
   }

   private void reloadFromPath(ManagedObjectReference vmRef, String placeholderVmPath)
         throws Exception {
      log.trace(String.format("Reloading VM %s form path %s",
            vmRef.getValue(), placeholderVmPath));

      this.recoveryUtils.reloadFromPath(this.vcView, vmRef, placeholderVmPath);
   }

   private void revertImage(SecondaryGroupImpl<?, ?> group, final String imageId) throws Exception {
      log.info("Reverting image for group " + group._getRef().getValue());

      Future<ManagedObjectReference> fRevertTaskRef = new SynchronousFuture<>();
      this.replicaManager.revertImage(group._getRef(), imageId, fRevertTaskRef);
      ManagedObjectReference revertTaskRef = fRevertTaskRef.get();
      // The revert task's moref is looked up in hmsTaskManager; any state other than success
      // rethrows that task's error, which go() handles as a failed cleanup.
      TaskInfo revertTaskResult = this.hmsTaskManager.getTaskInfo(revertTaskRef.getValue());

      if(TaskInfo.State.success != revertTaskResult.getState()) {
         throw revertTaskResult.getError();
      }
   }

   private void loadSecondaryGroup() {
      this.secondaryGroup = (SecondaryGroupImpl<?, ?>) this.groupFactory.loadSecondaryGroup(groupMoId);
      // A null result from the factory becomes ManagedObjectNotFound for the Group moref, which
      // go() does not catch.
      if (this.secondaryGroup == null) {
         throw new ManagedObjectNotFound(new MoRef(Group.class, groupMoId));
      }
   }

   @Transactional(readOnly = true)
   private String getPlaceholderVmPath() {
      // Reads the placeholder path of the first VM entity; a null path sends go() to unregister
      // the VM rather than reload it.
      SecondaryGroupEntity group = groupRepo.find(groupMoId);
      // TODO: Don't use getVirtualMachines().get(0), same as above
      SecondaryVirtualMachineEntity vm = group.getVirtualMachines().get(0);
      return vm.getRecoveryPlaceholderVmPath();
   }

   @Transactional
   private void resetTestRecoveryVm() {
      SecondaryGroupEntity group = groupRepo.find(groupMoId);

      // TODO: Don't use getVirtualMachines().get(0)
      SecondaryVirtualMachineEntity vm = group.getVirtualMachines().get(0);
      // Clears the test recovery VM moid, the placeholder path and the recovered VM moid together
      // on the first VM entity.
      vm.setTestRecoveryVmMoId(null);
      vm.setRecoveryPlaceholderVmPath(null);
      vm.setRecoveredVmMoId(null);
   }

   @Override
   protected String getTaskInfo() {
      // Appends to the base text, e.g. groupMoId "group-7" in a startup run adds "; groupMoId:
      // group-7; isStartupCleanup: true".
      return new StringBuilder(super.getTaskInfo()).append("; groupMoId: ")
            .append(this.groupMoId).append("; isStartupCleanup: ")
            .append(this.isStartupCleanup).toString();
   }

   // HmsTask class to be used internally and is dummy class
   private class CleanupTask extends HmsTask {
      /**
       * Overrides only the four task methods go() calls, making each a no-op, so progress and
       * state reporting vanish during startup runs.
       */
      public CleanupTask() {
      }

      @Override
      public void setStateRunning() {
         // dummy
      }

      @Override
      public void updateProgress(int progress) {
         // dummy
      }

      @Override
      public void setStateSuccess() {
         // dummy
      }

      @Override
      public void setStateError(Exception ex) {
         // dummy
      }
   }

}
