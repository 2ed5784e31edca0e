/*
 * Runs one recovery of a replicated VM group as a task-backed workflow; subclasses supply image
 * creation, VM creation, leftover cleanup, the power-on choice and the preparation step. go calls
 * recoverGroupWithTask, which loads the group, cancels any replica move, validates and marks the
 * recovery operation, and registers the job. For sync or planned recoveries it then reverts an
 * uncommitted failover image, and asks prepareRecovery whether to call doRecover now. If not, a
 * later TaskCompletedEvent reaches continueWorkflow, which dispatches on nextStep. doRecover
 * builds and commits the image, registers and reconfigures the VM, and records the result; any
 * failure goes to handleRecoveryFailure, which runs cleanup and fails the task. spec, groupMoId,
 * nextStep and the VC views set at start are the state shared between these steps.
 */
package com.vmware.hms.recovery;

import com.vmware.hms.HmsTask;
import com.vmware.hms.HmsTaskManager;
import com.vmware.hms.RecoveryManagerImpl;
import com.vmware.hms.cfg.ConfigService;
import com.vmware.hms.db.LocksManager;
import com.vmware.hms.db.entities.SecondaryGroupEntity;
import com.vmware.hms.db.entities.SecondaryGroupEntity.RecoveryOpState;
import com.vmware.hms.db.entities.SecondaryVirtualMachineEntity;
import com.vmware.hms.db.repository.NetworkMappingRepository;
import com.vmware.hms.db.repository.SecondaryGroupRepository;
import com.vmware.hms.event.EventService;
import com.vmware.hms.event.RequestInternalSyncEvent;
import com.vmware.hms.event.RequestInternalSyncEvent.SyncType;
import com.vmware.hms.event.TaskCompletedEvent;
import com.vmware.hms.event.group.RecoveryVmPreparedEvent;
import com.vmware.hms.event.timeout.RecoverJobTimeoutEvent;
import com.vmware.hms.event.timeout.TimeoutEventService;
import com.vmware.hms.fault.FaultFactory;
import com.vmware.hms.gateway.vc.RegisterVmUtils;
import com.vmware.hms.gateway.vc.VcConstants;
import com.vmware.hms.net.ServerRegistryHms;
import com.vmware.hms.replication.DatastoreInfoMap;
import com.vmware.hms.security.authentication.UserSessionUtils;
import com.vmware.hms.server.GroupFactory;
import com.vmware.hms.server.ManagedObjectFactory;
import com.vmware.hms.task.TaskRunnable;
import com.vmware.hms.util.DatastoreHelper;
import com.vmware.hms.util.EventPoster;
import com.vmware.hms.util.IdGenerator;
import com.vmware.hms.util.ManagedEntityHelper;
import com.vmware.hms.util.VcTaskMonitor;
import com.vmware.hms.vlsi.SynchronousFuture;
import com.vmware.hms.vmomifacade.adapters.ReplicaMoveManagerBase;
import com.vmware.jvsl.sessions.net.PbmServer;
import com.vmware.jvsl.sessions.net.PbmServerView;
import com.vmware.jvsl.sessions.net.VcServer;
import com.vmware.jvsl.sessions.net.VcServerView;
import com.vmware.jvsl.util.MoRef;
import com.vmware.jvsl.util.PathHelper;
import com.vmware.jvsl.util.VimVmUtils;
import com.vmware.jvsl.util.VirtualDiskPlacement;
import com.vmware.vim.binding.hms.DatastorePath;
import com.vmware.vim.binding.hms.DiskBacking;
import com.vmware.vim.binding.hms.DiskImage;
import com.vmware.vim.binding.hms.Group;
import com.vmware.vim.binding.hms.GroupImage;
import com.vmware.vim.binding.hms.ReplicaManager;
import com.vmware.vim.binding.hms.VirtualMachineImage;
import com.vmware.vim.binding.hms.fault.AbnormalTerminationFault;
import com.vmware.vim.binding.hms.fault.GroupCommittedToImage;
import com.vmware.vim.binding.hms.fault.HmsRuntimeFault;
import com.vmware.vim.binding.hms.fault.ImageAlreadyExistsFault;
import com.vmware.vim.binding.hms.fault.recovery.AlreadyRecoveredFault;
import com.vmware.vim.binding.hms.fault.recovery.ExcludedDiskNotResolvedFault;
import com.vmware.vim.binding.hms.fault.recovery.NetworkAttachFault;
import com.vmware.vim.binding.hms.fault.recovery.OngoingRecoveryFault;
import com.vmware.vim.binding.hms.fault.recovery.OngoingTestCleanupFault;
import com.vmware.vim.binding.hms.fault.recovery.OngoingTestRecoveryFault;
import com.vmware.vim.binding.hms.fault.recovery.PowerOnVmFault;
import com.vmware.vim.binding.hms.fault.recovery.ReconfigureDiskUnexpectedBackingTypeFault;
import com.vmware.vim.binding.hms.fault.recovery.ReconfigureVmFault;
import com.vmware.vim.binding.hms.fault.recovery.RegisterVmFault;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.pbm.profile.ProfileManager;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.DistributedVirtualSwitch;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.Network;
import com.vmware.vim.binding.vim.OpaqueNetwork;
import com.vmware.vim.binding.vim.Task;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vim.VirtualDiskManager;
import com.vmware.vim.binding.vim.VirtualDiskManager.VirtualDiskInfo;
import com.vmware.vim.binding.vim.VirtualDiskManager.VirtualDiskType;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPortgroup;
import com.vmware.vim.binding.vim.dvs.PortConnection;
import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.binding.vim.vm.ConfigSpec;
import com.vmware.vim.binding.vim.vm.DefinedProfileSpec;
import com.vmware.vim.binding.vim.vm.ProfileSpec;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice.BackingInfo;
import com.vmware.vim.binding.vim.vm.device.VirtualDeviceSpec;
import com.vmware.vim.binding.vim.vm.device.VirtualDisk;
import com.vmware.vim.binding.vim.vm.device.VirtualDisk.FlatVer2BackingInfo;
import com.vmware.vim.binding.vim.vm.device.VirtualDiskOption.DiskMode;
import com.vmware.vim.binding.vim.vm.device.VirtualEthernetCard;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.vmomi.core.Future;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.transaction.annotation.Transactional;

/**
 *  This class performs the workflow of recovering a replication. It keeps the state of
 *  the workflow between its steps.
 */

@Configurable
public abstract class RecoverJob extends TaskRunnable {
   /**
    * Logger.
    */
   protected static final Logger log = LoggerFactory.getLogger("hms.recovery");

   /**
    * Used only as the first argument of the RecoverJobTimeoutEvent that postRequestSyncEvent
    * schedules with each sync request; the other timeouts of that event come from requestSync's
    * caller.
    */
   protected static final long RECOVER_TIMEOUD_SCHEDULE_DELAY = 5 * 1000L;  // 5 seconds

   /**
    * VMODL type names of the supported network types.
    */
   protected static final String DVP_NETWORK_TYPE_NAME = MoRef.getVmodlTypeName(DistributedVirtualPortgroup.class);
   /**
    * getNetworkBackingInfo(String) picks the stub class by comparing the network's reported VMODL
    * type with these three names; a type matching none of them makes it throw
    * IllegalArgumentException.
    */
   protected static final String OPAQUE_NETWORK_TYPE_NAME = MoRef.getVmodlTypeName(OpaqueNetwork.class);
   protected static final String NETWORK_TYPE_NAME = MoRef.getVmodlTypeName(Network.class);

   /**
    * Default time window allowed for guest customization to shutdown the vm it's running on before start.
    */
   private static final int DEF_WAIT_GC_POWER_OFF_SEC = 600;
   /**
    * Default time window allowed for guest customization to start.
    */
   private static final int DEF_WAIT_GC_START_SEC = 600;
   /**
    * Default time window allowed for guest customization to complete after it has been started.
    */
   private static final int DEF_WAIT_GC_END_SEC = 600;


   /**
    * The parameter of this operation.
    * Set only when this class is created with a RecoverSpec argument.
    */
   protected final RecoverSpec spec;


   /**
    * Never null, because both constructors reject it. It keys the workflow registration in
    * recoverJobRepository, the recovery-operation state in stateHelper, the sync task tag and
    * every group reload.
    */
   protected final String groupMoId;

   /**
    * doRecover hands this to handleRecoveryFailure; when it is non-null, cleanup reloads the VM
    * from this path instead of unregistering it.
    */
   protected String placeholderVmPath = null;

   /**
    * Read only in finishRecovery, for the "hms-extension-key" property that names the source when
    * methods of a test-recovered VM are disabled.
    */
   @Autowired
   private ConfigService hmsConfigService;

   @Autowired
   protected ServerRegistryHms serverRegistry;
   @Autowired
   protected ManagedObjectFactory managedObjectFactory;
   @Autowired
   protected GroupFactory groupFactory;
   /**
    * All image operations (create failover or test bubble, commit, revert, get) go through this
    * asynchronous API. Each call is given a SynchronousFuture, and the future's get() is read
    * right after the call.
    */
   @Autowired
   private ReplicaManager replicaManager;
   @Autowired
   private DatastoreInfoMap datastoreInfoMap;
   @Autowired
   private HmsTaskManager hmsTaskManager;
   @Autowired
   protected SecondaryGroupRepository secondaryGroupRepository;
   @Autowired
   private RecoveryManagerImpl recoveryManager;
   @Autowired
   protected RecoveryUtils recoveryUtils;
   /**
    * Locks are taken by the group's MO id around the database updates in setRecoveryVm and
    * logRecoveryVmPreparedEvent, and are released in a finally block, so a failing update does not
    * keep the lock.
    */
   @Autowired
   private LocksManager lockManager;
   @Autowired
   protected EventService eventService;
   /**
    * Holds the per-group recovery-operation state. validate sets it to in-progress, doRecover sets
    * NO_RECOVERY_OP on success, and cleanup or the early-fault path in recoverGroupWithTask resets
    * it.
    */
   @Autowired
   private RecoveryStateHelper stateHelper;
   @Autowired
   protected ReplicaMoveManagerBase replicaMoveManager;
   /**
    * Registry of running jobs keyed by group MO id. recoverGroupWithTask registers the job, and
    * afterRecover or handleRecoveryFailure unregisters it. postRequestSyncEvent also maps sync
    * task tags to the group here.
    */
   @Autowired
   protected RecoverJobRepository recoverJobRepository;
   @Autowired
   private UserSessionUtils userSessionUtils;
   @Autowired
   protected TimeoutEventService timeoutEventService;
   @Autowired
   protected NetworkMappingRepository netMappingRepo;

   /**
    * Values are in seconds and default to 600 each when the property is absent. In this class they
    * are only printed by getTaskInfo; the fields are protected for subclasses.
    */
   @Value("${waitGuestCustomizationVmPowerOffSec:" + DEF_WAIT_GC_POWER_OFF_SEC + "}")
   protected int waitGuestCustomizationVmPowerOffSec;
   @Value("${waitGuestCustomizationStartSec:" + DEF_WAIT_GC_START_SEC + "}")
   protected int waitGuestCustomizationStartSec;
   @Value("${waitGuestCustomizationStopSec:" + DEF_WAIT_GC_END_SEC + "}")
   protected int waitGuestCustomizationStopSec;

   /**
    * Stays null until a subclass or requestSync sets it. continueWorkflow fails the job with
    * HmsRuntimeFault if a completion event arrives while it is still null.
    */
   protected NextRecoverStep nextStep;

   /**
    * continueNextStep maps REQUEST_POWER_OFF to requestPowerOff, which throws unless a subclass
    * overrides it, and maps RECOVER to doRecover.
    */
   protected static enum NextRecoverStep {
      REQUEST_POWER_OFF,
      RECOVER
   }

   /**
    * Local VC Server.
    */
   protected VcServer vcServer;

   /**
    * Local VC Server - admin view.
    */
   protected VcServerView vcAdminView;

    /**
    * Constructor for use in other recovery jobs.
    * {@link #spec} will be set to null.
    *
    * @param groupMoId the replication MO ID
    */
   public RecoverJob(String groupMoId) {
      // With this constructor spec stays null, so only code that tolerates a null spec may run for
      // such a job. cleanup, for example, reads the operation id only when spec is non-null.
      placeholderVmPath = null;
      if (groupMoId == null) {
         throw new IllegalArgumentException("Group mo id cannot be null.");
      }
      spec = null;
      this.groupMoId = groupMoId;
   }

   /**
    *
    * Constructor for regular recovery jobs.
    *
    * @param spec The argument.
    */
   public RecoverJob(RecoverSpec spec) {
      // spec is checked before groupMoId is copied from it, so a null spec fails with
      // IllegalArgumentException instead of a NullPointerException.
      placeholderVmPath = null;
      if (spec == null) {
         throw new IllegalArgumentException("Recovery spec cannot be null.");
      }
      this.spec = spec;
      this.groupMoId = spec.getGroupMoId();

      // Rejected here so the job is never built with both options. validate repeats the check and
      // throws InvalidArgument, because spec can change after construction.
      if (spec.isSync() && spec.getGroupInstanceId() != null) {
         throw new IllegalArgumentException("The sync flag and the groupInstanceId parameter cannot be set at the same time.");
      }
   }

   /**
    * Copies the task's MO reference value into the spec as the operation id only when none was
    * given. Events, group state updates and the sync request then carry the same id as the task;
    * an operation id set by the caller is kept.
    */
   @Override
   public void setTask(HmsTask task) {
      super.setTask(task);
      if (spec.getOperationId() == null && task != null) {
         spec.setOperationId(task._getRef().getValue());
      }
   }


   /**
    * The main entry point for this object. Call to execute the job
    * @throws Exception
    */
   @Override
   public void go() throws Exception {
      // Runs the whole workflow on the calling thread. Failures are not thrown from here:
      // recoverGroupWithTask turns them into a task error state.
      String msg = " recover job for group " + spec.getGroupMoId();
      log.trace("Starting" + msg);
      log.info("Recovery spec: " + spec);
      recoverGroupWithTask(spec, task);
   }

   /**
    * Tries the image creation once. If an earlier image still exists (ImageAlreadyExistsFault),
    * that image is reverted by its id and creation is retried exactly once. A second
    * ImageAlreadyExistsFault, or any other failure, goes to the caller.
    */
   private GroupImage createFailoverImageRevertExisting(ManagedObjectReference group,
                                                        String groupInstanceId,
                                                        DatastorePath imageLocation,
                                                        boolean snapshotPITImages)
      throws Exception {
      // If a leftover image is pending, revert it first and then create the image again.
      try {
         return createFailoverImage(group, groupInstanceId, imageLocation, snapshotPITImages);
      } catch (ImageAlreadyExistsFault e) {
         revertImage(group, e.getImage().getId());
         return createFailoverImage(group, groupInstanceId, imageLocation, snapshotPITImages);
      }
   }

   /**
    * Starts the failover image task and turns its outcome into a return value or an exception. The
    * first future yields only the task reference. The HMS task is then loaded and its TaskInfo
    * read once. Any state other than success makes its stored error be thrown, and on success the
    * task result is cast to GroupImage.
    */
   private GroupImage createFailoverImage(ManagedObjectReference group,
                                               String groupInstanceId,
                                               DatastorePath imageLocation,
                                               boolean snapshotPITImages) throws Exception {

      log.info("Creating failover image with config files location " +
                        PathHelper.formatDatastorePath(vcAdminView.getConnectionContext().getVmomiClient(),
                                                       imageLocation.getDatastore(),
                                                       imageLocation.getPath(),
                                                       imageLocation.getFileName()));
      Future<ManagedObjectReference> fCreateFailoverImageTaskRef = new SynchronousFuture<ManagedObjectReference>();

      replicaManager.createFailoverImage(group, groupInstanceId, snapshotPITImages, imageLocation, true, true, true, fCreateFailoverImageTaskRef);
      ManagedObjectReference createFailoverImageTaskRef = fCreateFailoverImageTaskRef.get();

      // Wait for task completion
      Task createFailoverImageTask = managedObjectFactory.loadHmsTask(createFailoverImageTaskRef.getValue());
      Future<TaskInfo> fTaskInfo = new SynchronousFuture<TaskInfo>();
      createFailoverImageTask.getInfo(fTaskInfo);
      TaskInfo createFailoverImageTaskResult = fTaskInfo.get();

      if (TaskInfo.State.success != createFailoverImageTaskResult.getState()) {
          throw createFailoverImageTaskResult.getError();
      }

      return (GroupImage) createFailoverImageTaskResult.getResult();
   }

   /**
    * The image's config files go to the datastore and path recorded for the first VM, so
    * recoveryInfo must list at least one VM. The DatastorePath has a null file name because it
    * names a folder. spec.getGroupInstanceId() may be null when no specific instance was chosen.
    */
   protected GroupImage createFailoverImage(RecoverSpec spec,
                                            ManagedObjectReference group,
                                            RecoveryInfo recoveryInfo,
                                            boolean snapshotPITImages) throws Exception {
      // Create image and wait for completion
      // The config files location is taken from the first VM of the group.
      VmRecoveryInfo vmRecoveryInfo = recoveryInfo.getVms().get(0);
      DatastorePath imageLocation = new DatastorePath(new MoRef(Datastore.class, vmRecoveryInfo.
                                                    getConfigFilesPathDatastoreMoId()),
                                                    vmRecoveryInfo.getConfigFilesPath(),
                                                    null);
      return createFailoverImageRevertExisting(group, spec.getGroupInstanceId(), imageLocation, snapshotPITImages);
   }

   /**
    * Unlike the failover image, no config file location is passed (the argument is null), and
    * there is no revert-and-retry when an image already exists. Task completion is checked the
    * same way, and a state other than success throws the task's error.
    */
   protected GroupImage createTestBubbleImage(RecoverSpec spec,
                                              boolean snapshotPITImages) throws Exception {
      ManagedObjectReference groupMor = new MoRef(Group.class, spec.getGroupMoId());
      // Create test bubble image and wait for completion
      log.info("Creating test bubble image for group " + groupMor.getValue());

      Future<ManagedObjectReference> fCreateTestBubbleImageTaskRef = new SynchronousFuture<ManagedObjectReference>();

      replicaManager.createTestBubbleImage(groupMor, spec.getGroupInstanceId(), snapshotPITImages, null, true, true, fCreateTestBubbleImageTaskRef);
      ManagedObjectReference createFailoverImageTaskRef = fCreateTestBubbleImageTaskRef.get();

      // Wait for task completion
      Task createTestBubbleImageTask = managedObjectFactory.loadHmsTask(createFailoverImageTaskRef.getValue());
      Future<TaskInfo> fTaskInfo = new SynchronousFuture<TaskInfo>();
      createTestBubbleImageTask.getInfo(fTaskInfo);
      TaskInfo createTestBubbleImageTaskResult = fTaskInfo.get();

      if (TaskInfo.State.success != createTestBubbleImageTaskResult.getState()) {
          throw createTestBubbleImageTaskResult.getError();
      }

      return (GroupImage) createTestBubbleImageTaskResult.getResult();
   }

   /**
    * A VM that reports poweredOn is powered off first, and the call waits for that VC task before
    * unregistering. Any other power state goes straight to unregister. Errors propagate; cleanup
    * catches and logs them.
    */
   private void unregisterVm(VcServerView vcView, ManagedObjectReference vmRef) throws Exception {
      // unregister the vm
      final VirtualMachine vm = (VirtualMachine) vcView.createStub(VirtualMachine.class, vmRef);
      if (VirtualMachine.PowerState.poweredOn.equals(vm.getRuntime().getPowerState())) {
         ManagedObjectReference taskRef = vm.powerOff();
         VcTaskMonitor.waitForTask(vcView, taskRef, "Power off vm " + vmRef);
      }
      log.debug("Unregistering vm " + vmRef.getValue());
      vm.unregister();
   }

   private VirtualDevice[] getVmDevices(VirtualMachine recoveredVm) {
      ConfigInfo configInfo = recoveredVm.getConfig();
      return configInfo.getHardware().getDevice();
   }

   /**
    * Indexes devices by device key for lookup of the disks named in excluded backings. A null
    * device array gives an immutable empty map. If two devices share a key, the later one wins.
    */
   private Map<Integer, VirtualDevice> prepareVmDeviceByKeyMap(VirtualDevice[] devices) {
         // find the device to replace or remove (depending the disk backing)
         Map<Integer, VirtualDevice> deviceByKey;
         if (devices != null) {
            deviceByKey = new HashMap<Integer, VirtualDevice>(devices.length);
            for (VirtualDevice device : devices) {
               deviceByKey.put(device.getKey(), device);
            }
         } else {
            deviceByKey = Collections.<Integer, VirtualDevice> emptyMap();
         }
         return deviceByKey;
      }

   /**
    * Resolves the datastore's display name to build the new backing path string, then asks the
    * disk manager what kind of disk lives there. The replacement specs are added to deviceChanges.
    * A failure to resolve the name is rethrown, which aborts the whole reconfiguration.
    */
   private void updateDisk(VcServerView vcView,
                           ManagedObjectReference targetVmRef,
                           int deviceKey,
                           VirtualDisk currentDisk,
                           DatastorePath newDiskPath,
                           List<VirtualDeviceSpec> deviceChanges) throws Exception {
      String datastoreName;
      try {
         datastoreName = datastoreInfoMap.getDatastoreName(newDiskPath.getDatastore());
      } catch (Exception e) {
         log.error("Unable to retrieve datastore names, aborting reconfiguration of the VM '" + targetVmRef.getValue() + "'.");
         // better abort the recovery, than leave the system unsynchronized
         throw e;
      }

      String newBackingPath = PathHelper.formatDatastorePath(datastoreName,
                                                             newDiskPath.getPath(),
                                                             newDiskPath.getFileName());

      // calculate the type of disk that should be used from the recovery vm's disks files
      // the assumption is that all the disks of the vm have the same type (and rdm is also calculated as a type here)
      com.vmware.vim.binding.vim.VirtualDiskManager.VirtualDiskType diskType = getVirtualDiskType(vcView,
                                                                                                  newDiskPath.getDatastore(),
                                                                                                  newBackingPath);
      buildDiskUpdateSpec(targetVmRef, deviceKey, currentDisk, diskType, newBackingPath, deviceChanges);
   }

   /**
    * Queues a remove spec only; no disk file operation is requested, so the disk file stays in
    * place.
    */
   private void detachDisk(ManagedObjectReference targetVmRef, VirtualDisk disk, List<VirtualDeviceSpec> deviceChanges) {
         VirtualDeviceSpec removeSpec = buildDiskRemovalSpec(disk, targetVmRef);
         deviceChanges.add(removeSpec);
   }

   /**
    * Queries the disk units at diskPath inside the datacenter that owns the datastore, and waits
    * for that VC task. Only two results are possible: rdm if any reported unit has type "rdm",
    * else preallocated, whatever the actual type. Units reported as [thin, rdm] give rdm; units
    * reported as [thin] give preallocated. A failed query logs and throws the task error.
    */
   private VirtualDiskType getVirtualDiskType(VcServerView vcView,
                                              ManagedObjectReference datastoreRef,
                                              String diskPath)
      throws Exception {
      ManagedObjectReference datacenterRef = ManagedEntityHelper.getDatacenter(vcView, datastoreRef);

      ManagedObjectReference vdmMoRef = vcView.getConnectionContext().getSic().getVirtualDiskManager();
      VirtualDiskManager diskMgr = (VirtualDiskManager) vcView.createStub(VirtualDiskManager.class, vdmMoRef);
      ManagedObjectReference queryVirtualDiskInfoTaskRef = diskMgr.queryVirtualDiskInfo(diskPath, datacenterRef, true);
      TaskInfo queryVirtualDiskInfoTaskInfo = VcTaskMonitor.waitForCompletingTaskInfo(vcView,
                                                                                      queryVirtualDiskInfoTaskRef,
                                                                                      "Query virtual disk info for " +
                                                                                         diskPath);

      if(TaskInfo.State.success != queryVirtualDiskInfoTaskInfo.getState()) {
         log.error("Failed to query virtual disk info for '" + diskPath +
                   "': " + queryVirtualDiskInfoTaskInfo.getError(),
                   queryVirtualDiskInfoTaskInfo.getError());
         throw queryVirtualDiskInfoTaskInfo.getError();
      }

      VirtualDiskInfo[] diskInfos = (VirtualDiskInfo[]) queryVirtualDiskInfoTaskInfo.getResult();
      boolean hasRdm = false;
      for (VirtualDiskInfo diskInfo : diskInfos) {
         log.trace("Disk type of '" + diskInfo.getUnit().getName() + "' is '" + diskInfo.getDiskType() + "'.");
         if (VirtualDiskType.rdm.name().equals(diskInfo.getDiskType())) {
            hasRdm = true;
         }
      }

      return hasRdm ? VirtualDiskType.rdm : VirtualDiskType.preallocated;
   }

   /**
    * The removal names the disk by its device key and controller key only, on a fresh
    * VirtualDevice. The log line is the only record of which disk was dropped.
    */
   private VirtualDeviceSpec buildDiskRemovalSpec(VirtualDisk diskToRemove, ManagedObjectReference targetVmRef) {
      final int diskKey = diskToRemove.getKey();
      final int controllerKey = diskToRemove.getControllerKey();

      final VirtualDevice device = new VirtualDevice();
      device.setKey(diskKey);
      device.setControllerKey(controllerKey);

      final VirtualDeviceSpec removeSpec = new VirtualDeviceSpec();
      removeSpec.setOperation(VirtualDeviceSpec.Operation.remove);
      removeSpec.setDevice(device);

      log.info("Deleting disk " + diskKey +
               ", controller key " + controllerKey +
               " of VM " + targetVmRef.getValue());

      return removeSpec;
   }

   /**
    * Independent disks use independent_persistent mode and others persistent. An rdm type gives a
    * RawDiskMappingVer1 backing, and every other type a FlatVer2 backing, both pointing at
    * backingFileName. controllerKey and unitNumber may be null when the caller has no placement
    * for them.
    */
   private VirtualDeviceSpec buildDiskAdditionSpec(String backingFileName,
                                                   VirtualDiskType diskType,
                                                   int diskKey,
                                                   Integer controllerKey,
                                                   Integer unitNumber,
                                                   boolean independent,
                                                   ManagedObjectReference targetVmRef) {
      final DiskMode diskMode = independent ? DiskMode.independent_persistent : DiskMode.persistent;

      VirtualDevice.FileBackingInfo backingInfo;
      if (VirtualDiskType.rdm == diskType) {
         VirtualDisk.RawDiskMappingVer1BackingInfo rdmBacking = new VirtualDisk.RawDiskMappingVer1BackingInfo();
         rdmBacking.setDiskMode(diskMode.name());
         backingInfo = rdmBacking;
      }
      else {
         FlatVer2BackingInfo flatBacking = new VirtualDisk.FlatVer2BackingInfo();
         flatBacking.setDiskMode(diskMode.name());
         backingInfo = flatBacking;
      }
      backingInfo.setFileName(backingFileName);

      final VirtualDevice newDevice = new VirtualDisk();
      newDevice.setKey(diskKey);
      newDevice.setBacking(backingInfo);
      newDevice.setControllerKey(controllerKey);
      newDevice.setUnitNumber(unitNumber);

      final VirtualDeviceSpec addSpec = new VirtualDeviceSpec();
      addSpec.setOperation(VirtualDeviceSpec.Operation.add);
      addSpec.setDevice(newDevice);

      log.info("Adding disk '" + backingFileName +
               "' (backing type " + diskType +
               ") to VM " + targetVmRef.getValue() +
               " at key " + diskKey +
               " at controller:unit " + controllerKey + ":" + unitNumber);

      return addSpec;
   }

   /**
    * A disk that already exists must have a file-based backing, or
    * ReconfigureDiskUnexpectedBackingTypeFault is thrown before anything is queued. An existing
    * disk is replaced at the same key and controller:unit in persistent mode. With no current
    * disk, a new independent disk is placed at the controller and unit that VirtualDiskPlacement
    * derives from deviceKey.
    */
   private void buildDiskUpdateSpec(ManagedObjectReference targetVmRef,
                                    int deviceKey,
                                    VirtualDisk diskToReplace,
                                    VirtualDiskType diskType,
                                    String newBackingPath,
                                    List<VirtualDeviceSpec> deviceChanges) throws ReconfigureDiskUnexpectedBackingTypeFault {
      if ((diskToReplace != null) && !(diskToReplace.getBacking() instanceof VirtualDevice.FileBackingInfo)) {
         String message = "Cannot reconfigure disk (key: " + diskToReplace.getKey() +
                          ") to path '"  + newBackingPath +
                          "' - unexpected backing type '" + diskToReplace.getBacking().getDynamicType() + "'.";
         log.error(message);
         ReconfigureDiskUnexpectedBackingTypeFault fault =
            new ReconfigureDiskUnexpectedBackingTypeFault(null,
                                                          diskToReplace.getKey(),
                                                          newBackingPath,
                                                          diskToReplace.getBacking().getDynamicType());
         fault.setMessage(message);
         throw fault;
      }

      VirtualDeviceSpec removeSpec = null;
      if (diskToReplace != null) {
         removeSpec = buildDiskRemovalSpec(diskToReplace, targetVmRef);
      }


      final VirtualDeviceSpec addSpec;
      if (diskToReplace != null) {
         addSpec = buildDiskAdditionSpec(newBackingPath,
                                         diskType,
                                         diskToReplace.getKey(),
                                         diskToReplace.getControllerKey(),
                                         diskToReplace.getUnitNumber(),
                                         false,
                                         targetVmRef);
      }
      else {
         VirtualDiskPlacement diskPlacement = new VirtualDiskPlacement(deviceKey);

         addSpec = buildDiskAdditionSpec(newBackingPath,
                                         diskType,
                                         deviceKey,
                                         diskPlacement.getControllerKey(),
                                         diskPlacement.getUnitNumber(),
                                         true,
                                         targetVmRef);
      }

      // The removal is queued ahead of the addition that reuses its key and controller:unit, so
      // both land in one reconfigure call in that order.
      if (removeSpec != null) {
         deviceChanges.add(removeSpec);
      }
      deviceChanges.add(addSpec);
   }

   /**
    * A null array means nothing to do. A key already marked as replicated is logged and skipped
    * rather than failing. A null disk path detaches the disk if the VM still has it, and any other
    * path replaces or adds the disk via updateDisk. Each handled key is added to processedDisks,
    * so a duplicate entry for the same key is skipped the second time.
    */
   private void processExcludedDiskBackings(VcServerView vcView,
                                            VirtualMachine targetVm,
                                            Map<Integer, VirtualDevice> deviceByKey,
                                            DiskBacking[] excludedDiskBackings,
                                            List<VirtualDeviceSpec> deviceChanges,
                                            Set<Integer> processedDisks) throws Exception {
      if (excludedDiskBackings == null) {
         return;
      }
      for (DiskBacking excludedDisk : excludedDiskBackings) {
         int deviceKey = excludedDisk.getKey();
         if (processedDisks.contains(deviceKey)) {
            log.error("Invalid disk specified for exclusion - disk is replicated " +
                      "(key: " + deviceKey + ").");
            continue;
         }

          VirtualDevice currentDevice = deviceByKey.get(deviceKey);
          VirtualDisk currentDisk = (VirtualDisk) currentDevice;

          if (excludedDisk.getDiskPath() == null) {
             if (currentDisk != null) {
                // i.e. - still attached to the failover VM - detach the disk (remove it)
                detachDisk(targetVm._getRef(), currentDisk, deviceChanges);
             }
          }
          else {
             updateDisk(vcView,
                        targetVm._getRef(),
                        deviceKey,
                        currentDisk,
                        excludedDisk.getDiskPath(),
                        deviceChanges);
          }

          processedDisks.add(deviceKey);
       }
   }

    /**
     * Builds one reconfigure call for all disk changes. Replicated disks need no change and are
     * only marked as resolved. Excluded disks come next, and then every VirtualDisk on the VM must
     * have been resolved. With VM disks 2000 and 2001, image disks [2000] and no exclusions, 2001
     * is unresolved and ExcludedDiskNotResolvedFault is thrown before any change is sent.
     */
    private void reconfigureVm(VcServerView vcView,
                               VirtualMachine targetVm,
                               DiskImage[] diskImages,
                               DiskBacking[] excludedDiskBackings ) throws Exception {
       List<VirtualDeviceSpec> deviceChanges = new ArrayList<VirtualDeviceSpec>();
       VirtualDevice[] devices = getVmDevices(targetVm);
       Map<Integer, VirtualDevice> deviceByKey = prepareVmDeviceByKeyMap(devices);
       Set<Integer> processedDisks = new HashSet<Integer>();

       // process replicated disks first
       if (diskImages != null) {
          for (DiskImage disk : diskImages) {
             int deviceKey = disk.getPrimaryDiskDeviceKey();
             processedDisks.add(deviceKey);
             // nothing to be done
          }
       }

       // process differently backed disks
       processExcludedDiskBackings(vcView,
                                   targetVm,
                                   deviceByKey,
                                   excludedDiskBackings,
                                   deviceChanges,
                                   processedDisks);

       for (VirtualDevice device : devices) {
          // only disk devices are checked here
          if (device instanceof VirtualDisk) {
             int deviceKey = device.getKey();
             if (!processedDisks.contains(deviceKey)) {
                ExcludedDiskNotResolvedFault fault =
                    new ExcludedDiskNotResolvedFault(null, deviceKey);
                fault.setMessage("Unresolved disk (key: " + deviceKey +
                                 ") - not replicated and not specified in the set of excluded disks.");
                throw fault;
             }
          }
       }

       // reconfigure the vm, remove the disk from it and add a new one with updated file
       ConfigSpec reconfigSpec = new ConfigSpec();
       // The reconfigure is sent even when deviceChanges is empty, for example when every disk is
       // replicated.
       reconfigSpec.setDeviceChange(deviceChanges.toArray(new VirtualDeviceSpec[deviceChanges.size()]));

       ManagedObjectReference reconfigureTaskRef = targetVm.reconfigure(reconfigSpec);
       VcTaskMonitor.waitForTask(vcView, reconfigureTaskRef, "Reconfigure vm " + targetVm._getRef());
    }

   /**
    * Unlike image creation, the task state is read through hmsTaskManager by the task's id, and
    * any state but success throws the task's error. The GroupCommittedToImage case is turned into
    * AlreadyRecoveredFault by the overload that wraps this one.
    */
   private void commitToImage(ManagedObjectReference group, String imageId, boolean consolidateDisks) throws Exception {
      log.info("Committing to image group " + group.getValue());
      Future<ManagedObjectReference> fCommitToImageTaskRef = new SynchronousFuture<ManagedObjectReference>();
      replicaManager.commitToImage(group, imageId, consolidateDisks, fCommitToImageTaskRef);
      ManagedObjectReference commitToImageTaskRef = fCommitToImageTaskRef.get();

      TaskInfo commitToImageTaskResult = hmsTaskManager.getTaskInfo(commitToImageTaskRef.getValue());
      if (TaskInfo.State.success != commitToImageTaskResult.getState()) {
         throw commitToImageTaskResult.getError();
      }
   }

   /**
    * The revert runs as an HMS task. Its outcome is read through hmsTaskManager, and a state other
    * than success throws the task error, which cleanup catches and logs.
    */
   private void revertImage(ManagedObjectReference group, String imageId) throws Exception {

      log.info("Reverting image for group " + group.getValue());
      Future<ManagedObjectReference> fRevertTaskRef = new SynchronousFuture<ManagedObjectReference>();
      replicaManager.revertImage(group, imageId, fRevertTaskRef);
      ManagedObjectReference revertTaskRef = fRevertTaskRef.get();

      TaskInfo revertTaskResult = hmsTaskManager.getTaskInfo(revertTaskRef.getValue());
      if (TaskInfo.State.success != revertTaskResult.getState()) {
         throw revertTaskResult.getError();
      }
   }

   /**
    * Cleanup leftover image and unregister vm if that happened.
    *
    * @param secondaryGroup group which encapsulates replication.
    */
   public boolean cleanup(com.vmware.hms.replication.SecondaryGroupImpl<?, ?> secondaryGroup) throws Exception {
      // Rebuilds the cleanup inputs from persisted state when no job state is at hand. A missing
      // image gives a null imageId and a null failoverImage, which cleanup treats as "no image
      // made". A non-test image counts as failover. The VM reference prefers the recovery VM id
      // over the test recovery VM id, both read from the first VM entity.
      String imageId;
      ManagedObjectReference vmRef;
      String placeholderVmPath;
      Boolean failoverImage;

      // Determine cleanup values
      Future<GroupImage> fGroupImage = new SynchronousFuture<GroupImage>();
      replicaManager.getGroupImage(secondaryGroup._getRef(), fGroupImage);
      GroupImage img = fGroupImage.get();
      imageId = (img == null) ? null : img.getId();
      failoverImage = (img != null) ? !img.isIsTestBubbleImage() : null;

      com.vmware.hms.db.entities.SecondaryVirtualMachineEntity secondaryVm = secondaryGroup.getEntity().getVirtualMachines().get(0);
      vmRef = null;
      if (secondaryVm.getRecoveryVmMoId() != null) {
         vmRef = new MoRef(com.vmware.vim.binding.vim.VirtualMachine.class, secondaryVm.getRecoveryVmMoId());
      }
      else if (secondaryVm.getTestRecoveryVmMoId() != null) {
         vmRef = new MoRef(com.vmware.vim.binding.vim.VirtualMachine.class, secondaryVm.getTestRecoveryVmMoId());
      }
      placeholderVmPath = secondaryVm.getRecoveryPlaceholderVmPath();

      AbnormalTerminationFault fault = new AbnormalTerminationFault(null);
      fault.setMessage("VRM Server was unable to complete the operation.");

      // Call cleanup
      return cleanup(imageId, vmRef, placeholderVmPath, secondaryGroup, failoverImage, fault);
   }

   /**
    * Cleanup leftover image and unregister vm if that happened.
    *
    * @param fault Exception to store in group in case of error.
    */
   protected boolean cleanup(String imageId,
                           ManagedObjectReference vmRef,
                           String placeholderVmPath,
                           com.vmware.hms.replication.SecondaryGroupImpl<?, ?> secondaryGroup,
                           Boolean failoverImage,
                           Exception fault) {

      // Returns false only when reverting the image or recording the group state failed; VM reload
      // or unregister errors are logged and do not change the result. Example: a failover image
      // exists and the revert throws. cleanUpOk stays false, the error state is skipped and the
      // unknown state is recorded instead, and the method returns false after resetting the
      // operation state.
      boolean cleanUpOk = true;

      String operationId = (spec != null) ? spec.getOperationId() : null;

      // Do cleanup
      if(vmRef != null) {
         if (placeholderVmPath != null) {
            try {
               VcServer vcServer = serverRegistry.getLocalVcServer();
               recoveryUtils.reloadFromPath(vcServer.getAdminView(), vmRef, placeholderVmPath);
            } catch (Exception e) {
               log.error("Could not reload VM " + vmRef.getValue() + " from path '" + placeholderVmPath + "': " + e, e);
            }
         }
         else {
            try {
               VcServer vcServer = serverRegistry.getLocalVcServer();
               unregisterVm(vcServer.getAdminView(), vmRef);
            } catch (Exception e) {
               log.error("Could not unregister VM " + vmRef.getValue() + ": " + e,e);
            }
         }
      }
      // Without a group only the VM step can run, and the result is still true.
      if(secondaryGroup == null) {
         return cleanUpOk;
      }
      if(imageId != null) {
         cleanUpOk = false;
         try {
            revertImage(secondaryGroup._getRef(), imageId);
            cleanUpOk = true;
            // Runs only after a successful revert, clearing the stored recovery VM id and
            // placeholder path so a later cleanup does not act on them again.
            setRecoveryVm(secondaryGroup, null, null);
         } catch(Exception e) {
            log.error("Could not cleanup image for group " + secondaryGroup._getRef().getValue() + ": " + e,e);
         }
      }

      // With no image there is no revert result to consider, so the error state is always recorded
      // and the method returns true, whatever the VM step did.
      if (failoverImage == null) { // we never made an image
         secondaryGroup.updateFailedRecovery(fault, Group.Recovery.RecoveryState.error, operationId);
         stateHelper.resetRecoveryOperation(secondaryGroup._getRef().getValue());
         return true;
      }

      // Update group recovery state
      if(failoverImage) {
         if(cleanUpOk) { // if we have a cleanup issue, don't attempt storing error
            try {
               secondaryGroup.updateFailedRecovery(fault, Group.Recovery.RecoveryState.error, operationId);
            } catch(Exception e) {
               cleanUpOk = false;
               log.error("Could not update group " + secondaryGroup._getRef().getValue() + " recovery state: " + e, e);
            }
         }
         if(!cleanUpOk) // we have a cleanup issue, signal unknown recovery state
         {
            try {
               secondaryGroup.updateFailedRecovery(fault, Group.Recovery.RecoveryState.unknown, operationId);
            } catch (Exception e) {
               cleanUpOk = false;
               log.error("Could not update group " + secondaryGroup._getRef().getValue() + " recovery state: " + e, e);
            }
         }
      }
      else {
         // A failed test recovery is recorded only for internally managed groups; for other groups
         // nothing is written, but the operation state is still reset below.
         if (RecoveryStateHelper.isInternallyManaged(groupMoId)) {
            // Update group test recovery state
            try {
               secondaryGroup.updateFailedTestRecovery(fault, operationId);
            } catch (Exception e) {
               cleanUpOk = false;
               log.error("Could not update group " + secondaryGroup._getRef().getValue() + " test recovery state: " + e, e);
            }
         }
      }

      stateHelper.resetRecoveryOperation(secondaryGroup._getRef().getValue());
      return cleanUpOk;
   }


   /**
    * Unpacks the fault once and uses it both for the group record and for the task error.
    * failoverImage is passed as !useTestImage, never null, so cleanup never takes its "no image"
    * branch from here. The job stays registered when the error is OngoingTestRecoveryFault or
    * OngoingRecoveryFault, and otherwise is unregistered. The task is set to error last, after
    * cleanup has run.
    */
   private void handleRecoveryFailure(String groupMoId,
                                      Exception ex,
                                      HmsTask task,
                                      String failoverImageId,
                                      ManagedObjectReference vmRef,
                                      String placeholderVmPath,
                                      com.vmware.hms.replication.SecondaryGroupImpl<?, ?> secondaryGroup) {
      log.error("Recovery failed for replication " + groupMoId + ": " + ex, ex);
      Exception fault = FaultFactory.unpackFault(ex);
      cleanup(failoverImageId, vmRef, placeholderVmPath, secondaryGroup, !spec.useTestImage(), fault);

      if (!(ex instanceof OngoingTestRecoveryFault) && !(ex instanceof OngoingRecoveryFault)) {
         recoverJobRepository.unregisterWorkflow(groupMoId);
      }

      task.setStateError(fault);
   }

   /**
    * Lets outside code fail a job without image or VM details, so cleanup can only record state
    * and reset the operation.
    */
   public void failWorkflow(Exception error, com.vmware.hms.replication.SecondaryGroupImpl<?, ?> secondaryGroup) {
      handleRecoveryFailure(groupMoId, error, task, null, null, null, secondaryGroup);
   }

   /**
    * Reloads the group from the repository before writing, so the change applies to the current
    * entity. Only the first VM entity is updated. A test recovery writes the test recovery VM id
    * and any other recovery writes the recovery VM id; the placeholder path is written in both
    * cases.
    */
   @Transactional
   private void setRecoveryVmInternal(final com.vmware.hms.replication.SecondaryGroupImpl<?, ?> group,
                                      final String recoveryVmMoId,
                                      final String placeholderVmPath) {
        group.load(secondaryGroupRepository);

        SecondaryVirtualMachineEntity vmEntity = group.getEntity().getVirtualMachines().get(0);
        // A job without a spec (the cleanup at start of an interrupted recovery) resets both.
        if (spec == null || spec.useTestImage()) {
            vmEntity.setTestRecoveryVmMoId(recoveryVmMoId);
        }
        if (spec == null || !spec.useTestImage()) {
            vmEntity.setRecoveryVmMoId(recoveryVmMoId);
        }
        vmEntity.setRecoveryPlaceholderVmPath(placeholderVmPath);
   }

   /**
    * Either stores the moref of the new VM or resets the placeholder fields.
    * In either case we lock the group first.
    *
    * @param group
    * @param recoveryVmMoId
    * @param placeholderVmPath
    */
   protected void setRecoveryVm(final com.vmware.hms.replication.SecondaryGroupImpl<?, ?> group,
                                final String recoveryVmMoId,
                                final String placeholderVmPath) {
      // The lock is taken by the group's MO id and held for the whole reload-and-write, and
      // released even when the write throws.
      final String lockToken = lockManager.lock(group._getRef().getValue());
      try {
         setRecoveryVmInternal(group, recoveryVmMoId, placeholderVmPath);
      } finally {
         lockManager.release(lockToken);
      }
   }

   /**
    * Recovers the group.
    *
    * @param spec  the recovery spec
    * @param task
    */
   private void recoverGroupWithTask(RecoverSpec spec, HmsTask task) {

      // The first catch handles faults that mean the recovery was already done or another
      // operation is running. For those the task fails without cleanup or unregistration, and the
      // operation state is reset only if this job's validate had set it. Every other exception
      // goes through handleRecoveryFailure with no image or VM to undo.
      com.vmware.hms.replication.SecondaryGroupImpl<?, ?> secondaryGroup = null;
      boolean modifiedRecoveryState = false;
      try {
         task.setStateRunning();

         // Retrieve local VC server.
         vcServer = serverRegistry.getLocalVcServer();
         vcAdminView = vcServer.getAdminView();


         // Retrieve the group
         secondaryGroup = groupFactory.loadSecondaryGroup(groupMoId);

         // The pending replica move is cancelled before validation, so it happens even when
         // validation then rejects the recovery.
         replicaMoveManager.cancelMove(groupMoId);

         //Check pre-requisites (group not null, etc)
         validate(secondaryGroup);
         // Set only after validate succeeds, so the catch below resets the operation state only
         // when this job set it; a fault raised during validation leaves another job's state
         // untouched.
         modifiedRecoveryState = true;
         // Registration happens only after validation and before preparation, so a prepareRecovery
         // that defers the work leaves the job registered for continueWorkflow.
         recoverJobRepository.registerWorkflow(this);
         log.info("Started recovery of group " + groupMoId);

         //Revert sync images
         revertImagePreventingSync(secondaryGroup._getRef());

         //Prepare the recovery. If it returns false, the workflow continues later through continueWorkflow.
         boolean recoverNow = prepareRecovery(secondaryGroup);

         if(recoverNow) {
            doRecover();
         }
      }
      catch(AlreadyRecoveredFault|
            OngoingRecoveryFault|
            OngoingTestRecoveryFault|
            OngoingTestCleanupFault ex) {
         if (modifiedRecoveryState) {
            stateHelper.resetRecoveryOperation(secondaryGroup._getRef().getValue());
         }
         task.setStateError(ex);
      }
      catch (Exception ex) {
         handleRecoveryFailure(groupMoId, ex, task, null, null, null, secondaryGroup);
      }
   }

   /**
    * Checks run in this order: a missing group throws ManagedObjectNotFound, then sync combined
    * with a group instance throws InvalidArgument. Only after both does the group's operation
    * state become test-recovery or recovery in progress, depending on useTestImage.
    */
   protected void validate(com.vmware.hms.replication.SecondaryGroupImpl<?, ?> secondaryGroup) throws Exception {
      if (secondaryGroup == null) {
         throw new ManagedObjectNotFound(new MoRef(Group.class, groupMoId));
      }
      if (spec.isSync() && spec.getGroupInstanceId() != null) {
         log.error("Attempted recovery with both sync required and group instance specified.");
         throw new InvalidArgument("groupInstance");
      }

      stateHelper.checkAndSetRecoveryOperation(
                                         groupMoId,
                                         spec.useTestImage() ?
                                            RecoveryOpState.TEST_RECOVERY_OP_IN_PROGRESS :
                                            RecoveryOpState.RECOVERY_OP_IN_PROGRESS
      );
   }

   /**
    * Runs only for sync or planned recoveries. It reverts an existing failover image that is not
    * yet committed, so a new failover image can be created. No image, a test bubble image or a
    * committed image leaves things unchanged. For example, a sync recovery with an uncommitted
    * failover image reverts it, while a plain unplanned recovery skips the lookup.
    */
   private void revertImagePreventingSync(ManagedObjectReference group) throws Exception {
      if (!spec.isSync() && !spec.isPlannedRecovery()) {
         return;
      }
      Future<GroupImage> fImage = new SynchronousFuture<GroupImage>();
      replicaManager.getGroupImage(group, fImage);
      GroupImage image = fImage.get();

      if (image == null || image.isIsTestBubbleImage()) {
         return;
      }

      if (!image.isCommitted()) {
         revertImage(group, image.getId());
      }
   }

   /**
    * Do validation of the recovery target
    *
    * @param vmRecoveryInfo The original VM recovery info.
    * @throws Exception
    */
   protected void recoveryVmTargetValidation(VmRecoveryInfo vmRecoveryInfo)
            throws Exception {
      // Check that the recovery will be to the same datacenter.
      RecoveryManagerImpl.checkSameDatacenter(vcAdminView, spec.getFolderRef(), spec.getPoolRef(), spec.getHostRef());

      // Check that the VM's hardware version is supported on the selected placement (if any)
      if (spec.getHostRef() != null) {
          // A host is selected: validate support on that host.
          HostSystem host = (HostSystem) vcAdminView.createStub(HostSystem.class, spec.getHostRef());
          // The host's name is passed with its reference to the hardware-version check; without a
          // host, the check runs against the resource pool instead.
          String hostName = host.getName();
          RegisterVmUtils.checkVmVirtualHardwareVersion(vcAdminView,
                  vmRecoveryInfo.getVirtualHardwareVersion(),
                  spec.getHostRef(), hostName);
      } else {
          // Otherwise validate support against the selected resource pool.
          RegisterVmUtils.checkVmVirtualHardwareVersion(vcAdminView,
                  vmRecoveryInfo.getVirtualHardwareVersion(),
                  spec.getPoolRef());
      }
   }

   /**
    * Reloads the group because this can run long after recoverGroupWithTask, through
    * continueWorkflow. image and vmRef track what cleanup must undo. After a failover commit both
    * are nulled, and finishRecovery returns null for a failover, so a later failure such as
    * power-on only updates the task. For a test recovery both stay set, so a late failure reverts
    * the test image and unregisters the VM.
    */
   private void doRecover() {

      com.vmware.hms.replication.SecondaryGroupImpl<?, ?> secondaryGroup = groupFactory.loadSecondaryGroup(groupMoId);
      GroupImage image = null;
      ManagedObjectReference vmRef = null;

      try {
         if (secondaryGroup == null) {
            throw new ManagedObjectNotFound(new MoRef(Group.class, groupMoId));
         }

         // Point-in-time snapshots are kept only when a retention policy is set; the same flag
         // later turns off disk consolidation at commit.
         final boolean snapshotPITImages = secondaryGroup.isRetentionPolicyConfigured();

         RecoveryInfo recoveryInfo = secondaryGroup.getRecoveryInfo();
         VmRecoveryInfo vmRecoveryInfo = recoveryInfo.getVms().get(0);

         String groupNameAndId = "'" + recoveryInfo.getGroupName() + "' (" + groupMoId + ")";

         task.updateProgress(20);

         // Chooses which group instance the image is built from; a null instance id is passed
         // through as it is.
         recoveryManager.selectGroupInstance(recoveryInfo.getGroupName(), groupMoId, spec.getGroupInstanceId());

         image = createImage(secondaryGroup._getRef(), recoveryInfo, snapshotPITImages);

         task.updateProgress(40);

         // Only the first VM of the image is used, in line with the rest of this workflow.
         VirtualMachineImage vmImage = image.getVms()[0];

         DiskImage[] diskImages = vmImage.getDisks();

         // retrieve the vmx from the image
         String vmxFilePath = recoveryUtils.getVmxPath(vcAdminView, image);

         // create vm
         vmRef = createRecoveredVm(secondaryGroup, vmRecoveryInfo, vmxFilePath);

         task.updateProgress(50);

         VirtualMachine recoveredVm = (VirtualMachine) vcAdminView.createStub(VirtualMachine.class, vmRef);

         // Reconfigure VM to replace disks, if needed.
         reconfigureVm(vmRecoveryInfo, groupNameAndId, diskImages, recoveredVm);

         task.updateProgress(60);

         List<VirtualEthernetCard> recoveredVmNetworkCards = null;
         // Apply network mappings
         try {
            SecondaryVirtualMachineEntity vmEntity = secondaryGroup.getEntity().getSecondaryVirtualMachines().get(0);
            recoveredVmNetworkCards = getEthernetCards(recoveredVm);
            applyNetworkMappings(recoveredVmNetworkCards, vmEntity, recoveredVm);
         } catch (Exception e) {
            String message = "Failed applying network mappings during recovery";
            // A network mapping failure fails the recovery only when the spec requires mappings,
            // and then surfaces as NetworkAttachFault with the VM name. Otherwise the VM keeps
            // going with whatever NIC state was left.
            if(spec.getRequireNetworkMappings())
            {
               log.error(message,e);
               throw new NetworkAttachFault(message,vmRecoveryInfo.getName());
            } else {
               log.warn(message,e);
            }
         }

         task.updateProgress(80);

         // Associate recovered VM and disks with their storage profiles.
         // A failure here is only logged and does not fail the recovery.
         try {
            associateVmWithProfile(vmImage, recoveredVm);
         } catch (Exception ex) {
            log.warn("Failed associating recovered VM and disks with their storage profiles. VM ref: " + recoveredVm._getRef().getValue(), ex);
         }

         task.updateProgress(85);

         // The prepared event is logged before the commit, so it is recorded for test recoveries
         // too, and before a failover image becomes final.
         logRecoveryVmPreparedEvent(secondaryGroup, recoveredVmNetworkCards);

         // Commit to image.
         if (!spec.useTestImage()) {
            commitToImage(secondaryGroup._getRef(), image, snapshotPITImages, recoveryInfo);
            // Now that the image has been committed, a failure in another step must not try to remove it or the VM.
            setRecoveryVm(secondaryGroup, null, null);
            vmRef = null;
            image = null;
         }

         // Delete leftovers
         cleanLeftovers(secondaryGroup);

         task.updateProgress(90);

         // Record in DB and delegate
         secondaryGroup = finishRecovery(secondaryGroup, recoveredVm);

         // Power on if desired / needed
         if (shouldPowerOn()) {
            powerOnVm(vmRecoveryInfo, recoveredVm);
         }

         // Post event
         if (!spec.useTestImage()) {
            postRecoveryEvent(vmRecoveryInfo.getName(), recoveredVm._getRef());
         }

         afterRecover();

         // Reaching NO_RECOVERY_OP here is the only path that ends the operation on success; the
         // failure paths reset the state through cleanup instead.
         stateHelper.checkAndSetRecoveryOperation(groupMoId, RecoveryOpState.NO_RECOVERY_OP);

         task.setStateSuccess(recoveredVm._getRef());

         log.info("Successfully completed recovery of replication " + groupNameAndId + ".");
      } catch (Exception ex) {
         String imageId = null;
         if (image != null) {
            imageId = image.getId();
         }
         handleRecoveryFailure(groupMoId, ex, task, imageId, vmRef, placeholderVmPath, secondaryGroup);
      }
   }

   /**
    * Takes the group lock before the transactional write, so the aggregate version bump and event
    * logging do not interleave with setRecoveryVm on the same group.
    */
   private void logRecoveryVmPreparedEvent(final com.vmware.hms.replication.SecondaryGroupImpl<?, ?> group, List<VirtualEthernetCard> recoveredVmNetworkCards) {
      final String lockToken = lockManager.lock(group._getRef().getValue());
      try {
         final String[] macAddresses = getMacAddresses(recoveredVmNetworkCards);
         logRecoveryVmPreparedEvent(group, macAddresses);
      } finally {
         lockManager.release(lockToken);
      }
   }

   /**
    * Reloads the group, bumps its aggregate version and logs the event with the source VM id from
    * the first VM entity. The spec's operation id and the MAC addresses go with it, in NIC order.
    */
   @Transactional
   private void logRecoveryVmPreparedEvent(final com.vmware.hms.replication.SecondaryGroupImpl<?, ?> group, final String[] macAddresses) {
      group.load(secondaryGroupRepository);

      SecondaryGroupEntity entity = group.getEntity();
      SecondaryVirtualMachineEntity vmEntity = entity.getVirtualMachines().get(0);
      String sourceVmId = vmEntity.getVcVmMoId();
      eventService.logEvent(new RecoveryVmPreparedEvent(entity.getMoValue(),
                                                        entity.updateAggregateVersion(),
                                                        entity.getSourceSite().getUuid().toString(),
                                                        entity.getEventPartitionId(),
                                                        sourceVmId,
                                                        spec.getOperationId(),
                                                        macAddresses));
   }

   /**
    * The result has one entry per card, in the list's order; a card without a MAC yields a null
    * entry.
    */
   private static String[] getMacAddresses(List<VirtualEthernetCard> netCards) {
      int size = netCards.size();
      String[] mac = new String[netCards.size()];
      for (int i = 0; i < size; i++) {
         mac[i] = netCards.get(i).getMacAddress();
      }
      return mac;
   }

   /**
    * Looks up each NIC's mapping by MAC address and sends one reconfigure only when there is at
    * least one change. Because getNicChangesSpecs emits an edit for every NIC, that means the VM
    * has any NIC at all.
    */
   private void applyNetworkMappings(List<VirtualEthernetCard> netCards,
                                     SecondaryVirtualMachineEntity vmEntity,
                                     VirtualMachine recoveredVm)
            throws Exception {

      Map<String, com.vmware.vim.binding.hms.VirtualMachine.NicNetworkInfo> nicNetworkInfoMap =
            netMappingRepo.getReplicationNicNetworkMappingInfo(vmEntity);

      List<VirtualDeviceSpec> specChanges = getNicChangesSpecs(netCards, nicNetworkInfoMap);

      if (specChanges.size() > 0) {
         ConfigSpec vmReconfigSpec = new ConfigSpec();
         vmReconfigSpec.setDeviceChange(specChanges.toArray(new VirtualDeviceSpec[0]));

         ManagedObjectReference taskRef = recoveredVm.reconfigure(vmReconfigSpec);
         VcTaskMonitor.waitForTask(vcAdminView, taskRef, "Reconfigure recovered vm " + recoveredVm._getRef());
      }
   }

   /**
    * Every card gets an edit, mapped or not. A MAC with no mapping, a null target id, or a target
    * that cannot be resolved leaves a null backing and startConnected false. Example: NIC A maps
    * to a resolvable port group and gets that backing with startConnected true; NIC B has no entry
    * and gets a null backing and startConnected false.
    */
   private List<VirtualDeviceSpec> getNicChangesSpecs(List<VirtualEthernetCard> netCards,
                                                      Map<String, com.vmware.vim.binding.hms.VirtualMachine.NicNetworkInfo> nicNetworkInfoMap) {

      List<VirtualDeviceSpec> specChanges = new LinkedList<>();

      for (VirtualEthernetCard card : netCards) {
         String macAddress = card.getMacAddress();
         com.vmware.vim.binding.hms.VirtualMachine.NicNetworkInfo nicNetInfo = nicNetworkInfoMap.get(macAddress);
         String targetNetworkId = null;

         if (nicNetInfo != null) {
            targetNetworkId = getTargetNetworkId(nicNetInfo);
         }


         BackingInfo targetNetworkBackingInfo = null;
         if (targetNetworkId != null) {
            try {
               targetNetworkBackingInfo = getNetworkBackingInfo(targetNetworkId);
            } catch (Exception e) {
               log.error("Missing network mapping target " + targetNetworkId + " for source network " + nicNetInfo + " during recovery", e);
            }
         }
         card.setBacking(targetNetworkBackingInfo); //we set this to null if there's no mapping.

         // The NIC is connected at power-on only if it has a target network.
         boolean connected = targetNetworkBackingInfo != null;
         card.getConnectable().setStartConnected(connected);

         VirtualDeviceSpec nicSpec = new VirtualDeviceSpec();
         nicSpec.setOperation(VirtualDeviceSpec.Operation.edit);
         nicSpec.setDevice(card);

         specChanges.add(nicSpec);
      }
      return specChanges;
   }

   /**
    * Overridable hook that picks which network of the mapping a NIC goes to; here it is the
    * recovery network.
    */
   protected String getTargetNetworkId(com.vmware.vim.binding.hms.VirtualMachine.NicNetworkInfo nicNetInfo) {
      return nicNetInfo.getRecoveryNetworkId();
   }


   /**
    * The first stub is generic, and its summary reveals the network's actual type. The stub is
    * then recreated as a DistributedVirtualPortgroup or OpaqueNetwork so the overload below can
    * build the right backing. A plain Network keeps the first stub, and any other type throws
    * IllegalArgumentException.
    */
   protected VirtualDevice.BackingInfo getNetworkBackingInfo(String networkMoId) {
      Network network = (Network) vcAdminView.createStub(Network.class, new MoRef(Network.class, networkMoId));
      ManagedObjectReference networkMoRef = network.getSummary().getNetwork();
      String networkTypeName = networkMoRef.getType();
      if (DVP_NETWORK_TYPE_NAME.equals(networkTypeName)) {
         network = (Network) vcAdminView.createStub(DistributedVirtualPortgroup.class, networkMoRef);
      }
      else if (OPAQUE_NETWORK_TYPE_NAME.equals(networkTypeName)) {
         network = (Network) vcAdminView.createStub(OpaqueNetwork.class, networkMoRef);
      }
      else if (! NETWORK_TYPE_NAME.equals(networkTypeName)) {
         throw new IllegalArgumentException("Unknown network type " + networkTypeName + ", for network with ID " + networkMoId);
      }
      return getNetworkBackingInfo(network);
   }

   /**
    * A distributed port group becomes a port connection made of the switch UUID (read from its
    * switch's summary) and the port group key, with the remaining fields null. An opaque network
    * uses its id and type from the summary. Any other network is a standard network backing named
    * by the network's name.
    */
   protected BackingInfo getNetworkBackingInfo(Network network) {
      if (network instanceof DistributedVirtualPortgroup) {
         // Get Switch UUID
         ManagedObjectReference dvsMoRef = ((DistributedVirtualPortgroup) network).getConfig().getDistributedVirtualSwitch();
         DistributedVirtualSwitch dvs = (DistributedVirtualSwitch) vcAdminView.createStub(DistributedVirtualSwitch.class, dvsMoRef);
         String switchUuid = dvs.getSummary().getUuid();

         // Get Port Group Key
         String portGroupKey = ((DistributedVirtualPortgroup) network).getKey();

         PortConnection portConnection = new PortConnection(switchUuid, portGroupKey, null, null);
         return new VirtualEthernetCard.DistributedVirtualPortBackingInfo(portConnection);
      }
      else if (network instanceof OpaqueNetwork) {
         OpaqueNetwork.Summary summary = (OpaqueNetwork.Summary) ((OpaqueNetwork) network).getSummary();
         String opaqueNetworkId = summary.getOpaqueNetworkId();
         String opaqueNetworkType = summary.getOpaqueNetworkType();
         return new VirtualEthernetCard.OpaqueNetworkBackingInfo(opaqueNetworkId, opaqueNetworkType);
      }
      else {
         String deviceName = network.getName();
         return new VirtualEthernetCard.NetworkBackingInfo(deviceName, null, null, null);
      }
   }

   /**
    * Keeps the device order of the VM config, which is the order the MAC array and the NIC edits
    * follow.
    */
   protected List<VirtualEthernetCard> getEthernetCards(VirtualMachine vm) {
      List<VirtualEthernetCard> result = new LinkedList<>();

      VirtualDevice[] devices = vm.getConfig().getHardware().getDevice();
      for (VirtualDevice device : devices) {
         if (device instanceof VirtualEthernetCard) {
            result.add((VirtualEthernetCard) device);
         }
      }
      return result;
   }

   /**
    *
    * @param secondaryGroup
    * @param recoveredVm
    * @return null if the group is not to be used later.
    */
   private com.vmware.hms.replication.SecondaryGroupImpl<?, ?> finishRecovery(com.vmware.hms.replication.SecondaryGroupImpl<?, ?> secondaryGroup, VirtualMachine recoveredVm) {

      // If it's a Test Recovery, update the vm with test recovery info. Else, update it with actual recovery info.
      if (!spec.useTestImage()) {
         // For a failover, success is recorded and null is returned, so doRecover does not use the
         // group again and a later failure skips the group updates in cleanup.
         secondaryGroup.updateSuccessfulRecovery(recoveredVm._getRef().getValue(), spec.getOperationId());
         secondaryGroup = null;
      } else {
         // Only internally managed groups have methods disabled on the test VM and the test result
         // recorded; for others the group is returned unchanged with nothing written.
         if (RecoveryStateHelper.isInternallyManaged(groupMoId)) {
            String sourceId = hmsConfigService.getProperty("hms-extension-key");
            serverRegistry.getAdminVcGateway().getVcAuthorizationService().
                  disableEntityMethods(recoveredVm._getRef(), VcConstants.DISABLED_METHODS_FOR_TEST_RECOVERY_VM, sourceId, "Disabled by HMS");
            secondaryGroup.updateSuccessfulTestRecovery(recoveredVm._getRef().getValue(), spec.getOperationId());
         }
      }
      return secondaryGroup;
   }

   /**
    * Disks are consolidated only when no point-in-time snapshots are kept. A GroupCommittedToImage
    * fault means the group was already committed, and it is reported as AlreadyRecoveredFault with
    * the group's name and id.
    */
   private void commitToImage(ManagedObjectReference group,
                              GroupImage image,
                              boolean snapshotPITImages,
                              RecoveryInfo recoveryInfo)
      throws Exception, AlreadyRecoveredFault {

      try {
         commitToImage(group, image.getId(), !snapshotPITImages);
      } catch (GroupCommittedToImage committedToImage) {
         String message = "The replication '" + recoveryInfo.getGroupName() + "' ('" + groupMoId +
                          "') has already been recovered.";
         log.error(message, committedToImage);
         AlreadyRecoveredFault fault =
            new AlreadyRecoveredFault(null,
                                      recoveryInfo.getGroupName(),
                                      groupMoId);
         fault.setMessage(message);
         throw fault;
      }
   }

   /**
    * Any failure while reconfiguring disks is wrapped in ReconfigureVmFault naming the VM, with
    * the unpacked original fault attached as its cause.
    */
   private void reconfigureVm(VmRecoveryInfo vmRecoveryInfo,
                              String groupNameAndId,
                              DiskImage[] diskImages,
                              VirtualMachine recoveredVm) throws ReconfigureVmFault {
      // Reconfigure VM to replace disks, if needed.
      try {
         reconfigureVm(vcAdminView, recoveredVm, diskImages, spec.getExcludedDiskBackings());
         log.debug("Reconfigure vm recovery step completed for replication " + groupNameAndId + ".");
      } catch (Exception e) {
         log.error("Failed to reconfigure recovered VM: " + e, e);
         ReconfigureVmFault fault =
                 new ReconfigureVmFault(null, recoveredVm._getRef().getValue(), vmRecoveryInfo.getName());
         fault.setMessage("Failed to reconfigure recovered VM '" + vmRecoveryInfo.getName() +  "'.");
         fault.setFaultCause(FaultFactory.unpackFault(e));
         throw fault;
      }
   }

   /**
    * Creates the recovered vm from the given config file.
    *
    * @param vmRecoveryInfo The original VM recovery info.
    * @throws Exception
    */
   protected abstract ManagedObjectReference createRecoveredVm(com.vmware.hms.replication.SecondaryGroupImpl<?, ?> secondaryGroup,
                                                               VmRecoveryInfo vmRecoveryInfo,
                                                               String vmxFilePath)
      throws Exception;


   /**
    * Registers the VMX at the spec's folder, pool and host, under the original VM name. On success
    * the new VM id goes into the database straight away, with the placeholder path cleared.
    * cleanup(secondaryGroup) reads that recovery VM id, so a failed later step can still
    * unregister the VM.
    */
   protected ManagedObjectReference registerVm(com.vmware.hms.replication.SecondaryGroupImpl<?, ?> secondaryGroup,
                                               VmRecoveryInfo vmRecoveryInfo,
                                               String vmxFilePath)
      throws RegisterVmFault {
      ManagedObjectReference vmRef;
      try {
         vmRef = RegisterVmUtils.registerVm(vcAdminView,
                                            spec.getFolderRef(),
                                            spec.getPoolRef(),
                                            spec.getHostRef(),
                                            vmxFilePath,
                                            vmRecoveryInfo.getName());
      } catch (Exception e) {
         String message = "Failed to register recovered VM '" + vmRecoveryInfo.getName() + "' with config file '" + vmxFilePath + "'.";
         log.error(message, e);
         // Unpack the fault in case it's a task exception
         Exception cause = FaultFactory.unpackFault(e);
         RegisterVmFault fault = new RegisterVmFault(null, vmRecoveryInfo.getName(), vmxFilePath);
         fault.setMessage(message);
         fault.setFaultCause(cause);
         throw fault;
      }

      setRecoveryVm(secondaryGroup, vmRef.getValue(), null);
      return vmRef;
   }

   /**
    * Cleans old leftover stuff, e.g. the eventual previous failover image.
    *
    * @param secondaryGroup
    */
   protected abstract void cleanLeftovers(com.vmware.hms.replication.SecondaryGroupImpl<?, ?> secondaryGroup) throws Exception;

   /**
    * True if we want to power-on the vm at recovery.
    *
    * @return
    */
   protected abstract boolean shouldPowerOn();

   /**
    * A VM already in poweredOn state is left alone; otherwise it is powered on. Any failure
    * becomes PowerOnVmFault with the unpacked cause, and for a failover the image has already been
    * committed at this point.
    */
   private void powerOnVm(VmRecoveryInfo vmRecoveryInfo, VirtualMachine vm) throws PowerOnVmFault {
      try {
         if(!vm.getRuntime().getPowerState().equals(VirtualMachine.PowerState.poweredOn)) {
            log.debug("VM " + vm._getRef() + " is not powered-on. Power it on.");

            VimVmUtils.powerOn(vcAdminView.getConnectionContext().getVmomiClient(), vm);
         } else {
            log.debug("VM " + vm._getRef() + " is already powered-on.");
         }
      } catch (Exception e) {
         log.error("Failed to power-on recovered VM: " + e,e);
         PowerOnVmFault fault = new PowerOnVmFault(null, vm._getRef(), vmRecoveryInfo.getName());
         fault.setMessage("Failed to power-on recovered VM '" + vmRecoveryInfo.getName() +  "'.");
         fault.setFaultCause(FaultFactory.unpackFault(e));
         throw fault;
      }
   }

   /**
    * Logs recovery event.
    *
    * @param vmName
    * @param vmMoRef
    */
   private void postRecoveryEvent(String vmName, ManagedObjectReference vmMoRef) {
      // Posting errors are only logged, so a failed event never fails a recovery that is already
      // committed.
      try {
         VmRecoveredEvent event = new VmRecoveredEvent(vmName);
         event.setManagedObject(vmMoRef);
         EventPoster.getInstance().postEvent(vcAdminView, event);
      } catch (Exception e) {
         log.error("Posting recovered event for VM '" + vmName + "' (" + vmMoRef.getValue() + ") failed.", e);
      }
   }

   /**
    * Creates the image used for the recovery.
    * @param group
    * @param snapshotPITImages
    * @param recoveryInfo
    * @return
    * @throws Exception
    */
   protected abstract GroupImage createImage(ManagedObjectReference group,
                                             RecoveryInfo recoveryInfo,
                                             boolean snapshotPITImages) throws Exception;

   /**
    * Overridable last step before the success state is set; an override that skips this call
    * leaves the job registered.
    */
   protected void afterRecover() {
      recoverJobRepository.unregisterWorkflow(groupMoId);
   }

   /**
    * Do any group validation, start the recovery or just save a reminder to power the vm off.
    * @param secondaryGroup
    * @return true if the recovery should proceed immediately
    * @throws Exception
    */
   protected abstract boolean prepareRecovery(com.vmware.hms.replication.SecondaryGroupImpl<?, ?> secondaryGroup) throws Exception;

   /**
    * The VM profile comes from the image, or else from the default policy of the VMX datastore.
    * Each disk uses its own image profile or its datastore's default policy, and a disk with
    * neither is skipped. A disk image whose key is missing on the VM throws RuntimeException.
    * Example: no VM profile and one disk with a profile gives a spec with only that disk edit.
    * With nothing to set, no reconfigure is sent.
    */
   private void associateVmWithProfile(final VirtualMachineImage vmImage, final VirtualMachine recoveredVm) throws Exception {
      ConfigSpec vmReconfigSpec = null;

      // Determine VM storage profile.

      ProfileId profile = vmImage.getStorageProfileId();
      if (profile == null) {
         // Get the default storage profile associated with the datastore of the VM config file, if any, to set as VMConfig profile.
         final DatastorePath vmxDsPath = recoveryUtils.getVmxDatastorePath(vmImage);
         if (vmxDsPath != null) {
            profile = getDatastoreDefaultStorageProfile(vmxDsPath.getDatastore());
         }
      }

      if (profile != null) {
         // Set the storage profile for the entire VM.
         vmReconfigSpec = new ConfigSpec();
         DefinedProfileSpec definedProfileSpec = new DefinedProfileSpec();
         definedProfileSpec.setProfileId(profile.getUniqueId());
         vmReconfigSpec.setVmProfile(new ProfileSpec[] { definedProfileSpec });
      }

      // Determine VM disks storage profiles.

      // Note that some disks do not have default storage profile associated with their datastore. For such disk effectively set VM profile applies.
      final VirtualDevice[] vmDevices = recoveredVm.getConfig().getHardware().getDevice();
      VirtualDeviceSpec[] deviceChangeSpecs =
            Arrays.stream(vmImage.getDisks())
                  .map(diskImage -> {
                     ProfileId diskProfile = diskImage.getStorageProfileId();
                     if (diskProfile == null) {
                        // Get the default storage profile associated with the disk's datastore, if any, to set as disk profile.
                        diskProfile = getDatastoreDefaultStorageProfile(diskImage.getDiskImagePath().getDatastore());
                        if (diskProfile == null) {
                           // Disk does not have default storage profile associated with its datastore. So do not need to set any disk profile.
                           return null;
                        }
                     }

                     // Find the VM disk corresponding to this disk image.
                     VirtualDevice diskDevice = Arrays.stream(vmDevices)
                                                      .filter(device -> device.getKey() == diskImage.getPrimaryDiskDeviceKey())
                                                      .findFirst()
                                                      .orElse(null);
                     if (diskDevice == null) {
                        throw new RuntimeException("Could not find VM disk with key: " + diskImage.getPrimaryDiskDeviceKey());
                     }

                     DefinedProfileSpec definedProfileSpec = new DefinedProfileSpec();
                     definedProfileSpec.setProfileId(diskProfile.getUniqueId());

                     VirtualDeviceSpec virtualDeviceSpec = new VirtualDeviceSpec();
                     virtualDeviceSpec.setOperation(VirtualDeviceSpec.Operation.edit);
                     virtualDeviceSpec.setDevice(diskDevice);
                     virtualDeviceSpec.setProfile(new ProfileSpec[] { definedProfileSpec });

                     return virtualDeviceSpec;
                  })
                  .filter(Objects::nonNull)
                  .toArray(VirtualDeviceSpec[]::new);


      if (deviceChangeSpecs.length > 0) {
         if (vmReconfigSpec == null) {
            vmReconfigSpec = new ConfigSpec();
         }
         vmReconfigSpec.setDeviceChange(deviceChangeSpecs);
      }

      if (vmReconfigSpec == null) {
         // No VM or disk profiles apply.
         return;
      }

      ManagedObjectReference taskRef = recoveredVm.reconfigure(vmReconfigSpec);
      VcTaskMonitor.waitForTask(vcAdminView, taskRef, "Reconfigure recovered vm " + recoveredVm._getRef());
   }

   /**
    * A null datastore or an unresolved policy gives null; resolvePolicyNoThrow is the variant used
    * here, so lookup failures surface as null rather than exceptions.
    */
   private ProfileId getDatastoreDefaultStorageProfile(final ManagedObjectReference dsRef) {
      ProfileId profile = null;
      if (dsRef != null) {
         DatastoreHelper.PBMPolicyInfo policyInfo = DatastoreHelper.resolvePolicyNoThrow(serverRegistry, dsRef.getValue(), null);
         if (policyInfo != null) {
            profile = new ProfileId(policyInfo.policyId);
         }
      }
      return profile;
   }

   private ProfileManager getPbmProfileManager() throws InterruptedException, ExecutionException {
      PbmServer pbm = serverRegistry.getLocalPbmServer();
      PbmServerView pbmView = (PbmServerView) pbm.getAdminView();
      return pbmView.getPbmProfileManager();
   }

   /**
    * nextStep is set only after the event was posted, so a failed post leaves the previous step in
    * place. The completion event for this sync then resumes at doRecover through continueWorkflow.
    */
   protected void requestSync(Long nextInstanceSequenceNumber,
                              long syncUpdateTimeoutMillis,
                              long eventPollTimeoutMillis,
                              SyncType syncType) throws Exception {
      log.info("Requesting replication synchronization for group " + spec.getGroupMoId());

      postRequestSyncEvent(nextInstanceSequenceNumber, syncUpdateTimeoutMillis, eventPollTimeoutMillis, syncType);
      nextStep = NextRecoverStep.RECOVER;
   }

   /**
    * Generates a unique task tag and maps it to the group, then logs a sync request carrying that
    * tag, the operation id and the requested instance sequence number. A timeout event under the
    * same tag is then scheduled. The group must exist, since its source site and event partition
    * are read directly. The tag is returned.
    */
   @Transactional
   protected String postRequestSyncEvent(Long nextInstanceSequenceNumber,
                                         long syncUpdateTimeoutMillis,
                                         long eventPollTimeoutMillis,
                                         SyncType syncType) {
      SecondaryGroupEntity group = secondaryGroupRepository.find(groupMoId);

      // Associate the task tag with the recover job
      String taskTag = IdGenerator.getInstance().generateUniqueTaskTag();
      recoverJobRepository.addTag(taskTag, groupMoId);

      eventService.logEvent(new RequestInternalSyncEvent(spec.getGroupMoId(), taskTag,
                                                         group.getSourceSite().getUuid().toString(),
                                                         group.getEventPartitionId(), spec.getOperationId(),
                                                         nextInstanceSequenceNumber,
                                                         syncType));

      // Schedule the sync timeout event
      timeoutEventService.scheduleTimeoutEvent(
            new RecoverJobTimeoutEvent(RECOVER_TIMEOUD_SCHEDULE_DELAY, syncUpdateTimeoutMillis, eventPollTimeoutMillis, groupMoId, taskTag, "synchronize", group.getSourceSite().getUuid()));

      return taskTag;
   }

   /**
    * Runs as the admin user because it is triggered by an event rather than a user call. Once the
    * group has been reloaded, an error reported by the completed task is rethrown so it takes the
    * same failure path as any other error in this job. doRecover handles its own failures, while
    * requestPowerOff failures land in the catch here.
    */
   public void continueWorkflow(final TaskCompletedEvent event) {
      userSessionUtils.runAsAdmin(new Runnable() {
         @Override
         public void run() {

            com.vmware.hms.replication.SecondaryGroupImpl<?, ?> secondaryGroup = null;

            try {
               secondaryGroup = groupFactory.loadSecondaryGroup(groupMoId);
               if (secondaryGroup == null) {
                  throw new ManagedObjectNotFound(new MoRef(Group.class, groupMoId));
               }

               if (event.getTaskError() != null) {
                  throw event.getTaskError();
               }


               if (nextStep == null) {
                  throw new HmsRuntimeFault("The next recover step is not set.");
               }

               continueNextStep();
            } catch (Exception ex) {
               handleRecoveryFailure(groupMoId, ex, task, null, null, null, secondaryGroup);
            }
         }
      });
  }

   /**
    * A nextStep with no case does nothing; continueWorkflow has already rejected a null one.
    */
   private void continueNextStep() throws Exception {
      switch (nextStep) {
        case REQUEST_POWER_OFF:
            requestPowerOff();
            break;
        case RECOVER:
            doRecover();
            break;
        default:
            // do nothing
            break;
      }
   }

   /**
    * Default for jobs that never request a power-off. A subclass that sets REQUEST_POWER_OFF must
    * override it, or the continuation fails with this fault.
    */
   protected void requestPowerOff() throws Exception {
      throw new HmsRuntimeFault("Request power off is not implemented.");
   }

   /**
    * Adds the group id and the three guest customization timeouts to the base task description.
    */
   @Override
   protected String getTaskInfo() {
      return new StringBuilder(super.getTaskInfo())
            .append("; groupMoId: ").append(groupMoId)
            .append("; waitGuestCustomizationVmPowerOffSec: ").append(waitGuestCustomizationVmPowerOffSec)
            .append("; waitGuestCustomizationStartSec: ").append(waitGuestCustomizationStartSec)
            .append("; waitGuestCustomizationStopSec: ").append(waitGuestCustomizationStopSec)
            .toString();
   }
}
