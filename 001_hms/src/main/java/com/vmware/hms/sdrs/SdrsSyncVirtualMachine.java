/*
 * Brings one replicated VM's placement record in the HMS database into line with where the HBR
 * server actually keeps its config files and disks, after a storage move. go() reloads the move
 * record, group and VM, gets an HBR admin view, and finds the HBR VM. It then looks for the HBR
 * move task, either as the VM's current move task or among its recent tasks, and waits for it if
 * it is still running. syncVmState sends the config-file folder and then each disk through
 * syncDatastorePlacedObject, which resolves the HBR datastore UUID to a datastore moId and writes
 * the location onto the entity. The database is written only if no step failed. During startup
 * cleanup the work runs under a per-group lock, the matching HMS task is given a final state, and
 * the pending-move tracker entry is removed.
 */
package com.vmware.hms.sdrs;

import com.vmware.hms.HmsException;
import com.vmware.hms.HmsTask;
import com.vmware.hms.db.LocksManager;
import com.vmware.hms.db.entities.DatastorePlacedObject;
import com.vmware.hms.db.entities.DiskEntity;
import com.vmware.hms.db.entities.SecondaryGroupEntity;
import com.vmware.hms.db.entities.SecondaryVirtualMachineEntity;
import com.vmware.hms.db.repository.SecondaryGroupRepository;
import com.vmware.hms.db.repository.SecondaryVirtualMachineRepository;
import com.vmware.hms.net.HbrServer;
import com.vmware.hms.net.HbrServerView;
import com.vmware.hms.net.ServerRegistryHms;
import com.vmware.hms.replication.DatastoreInfoMap;
import com.vmware.hms.sdrs.entities.HbrDrmDiskEntity;
import com.vmware.hms.sdrs.entities.MoveCollectionTracker;
import com.vmware.hms.sdrs.entities.VmMoveEntity;
import com.vmware.hms.sdrs.entities.VmMoveRepository;
import com.vmware.hms.task.TaskRunnable;
import com.vmware.hms.util.HbrTaskMonitor;
import com.vmware.hms.util.HmsCollections;
import com.vmware.hms.util.ManagedObjectNameAndReference;
import com.vmware.hms.util.PathHelper;
import com.vmware.jvsl.util.MoRef;
import com.vmware.jvsl.util.StringUtil;
import com.vmware.vim.binding.hbr.replica.Disk;
import com.vmware.vim.binding.hbr.replica.HostFilePathLocation;
import com.vmware.vim.binding.hbr.replica.IdentSpec;
import com.vmware.vim.binding.hbr.replica.ReplicationGroup;
import com.vmware.vim.binding.hbr.replica.Task;
import com.vmware.vim.binding.hbr.replica.VirtualMachine;
import com.vmware.vim.binding.hbr.replica.fault.HbrDiskNotFound;
import com.vmware.vim.binding.hmsdrs.fault.SdrsFault;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Arrays;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;
import org.springframework.transaction.annotation.Transactional;

@Configurable
public class SdrsSyncVirtualMachine extends TaskRunnable {

   @Autowired
   private ServerRegistryHms serverRegistry;
   @Autowired
   private SecondaryGroupRepository sGroupRepo;
   @Autowired
   private SecondaryVirtualMachineRepository sVmRepo;
   @Autowired
   private LocksManager locksManager;
   @Autowired
   private DatastoreInfoMap dsInfoMap;
   @Autowired
   private VmMoveRepository vmMoveRepo;
   @Autowired
   private MoveCollectionTracker moveCollectionTracker;

   /**
    * The logger name ends with the group moId, so each group's cleanup output can be filtered
    * separately.
    */
   private final Logger log;
   /**
    * groupMoId and vmMoId are copied from the move entity at construction and never change; every
    * later lookup is keyed by them.
    */
   private final String groupMoId;
   private final String vmMoId;
   /**
    * moveEntity is replaced by a fresh lookup in prepare(), so findDiskFor reads the drm disks of
    * the stored record, not of the object passed in.
    */
   private VmMoveEntity moveEntity;
   private SecondaryGroupEntity group;
   private SecondaryVirtualMachineEntity virtualMachine;
   private HbrServerView hbrServerView;
   private VirtualMachine hbrVm;
   private String groupName;
   private String vmName;
   /**
    * Any failed folder or disk sync sets this flag, and only the constructor clears it. Once set,
    * syncVmState skips updateDbState.
    */
   private boolean hasEncounteredErrors;
   /**
    * isStartUpCleanup switches on the group lock, the HMS task state updates and the removal from
    * the move tracker. cleanupMoveEntity decides whether the move record is deleted.
    */
   private final boolean isStartUpCleanup;
   private final boolean cleanupMoveEntity;

   /**
    * The constructor only copies values from the entity; the injected services are not used until
    * go().
    */
   public SdrsSyncVirtualMachine(VmMoveEntity moveEntity, boolean cleanupMoveEntity, boolean isStartUpCleanup) {
      super();
      hasEncounteredErrors = false;
      this.groupMoId = moveEntity.getGroupMoId();
      this.vmMoId = moveEntity.getVmMoId();
      this.moveEntity = moveEntity;
      this.log = LoggerFactory.getLogger("hms.replica.sdrs.cleanup." + groupMoId);
      this.cleanupMoveEntity = cleanupMoveEntity;
      this.isStartUpCleanup = isStartUpCleanup;
      log.trace("Sync task for group " + groupMoId + " created. On start clean up = " + isStartUpCleanup);
   }

   @Transactional(readOnly = true)
   private void prepare() throws InterruptedException, ExecutionException {
      moveEntity = vmMoveRepo.find(vmMoId);
      // Order matters: loadVm reads the group loaded here, and findHbrServerView needs the group's
      // HBR server.
      loadGroup();
      loadVm();
      findHbrServerView();
   }

   @Transactional(readOnly = true)
   private void loadGroup() {
      // the group may have been removed already, check for this and
      // throw appropriate exception
      this.group = sGroupRepo.find(groupMoId);
      if (group == null) {
         throw new IllegalStateException("Cannot sync group " + groupMoId + ", cannot find group in database.");
      }
      // accessed while the transaction is still open
      group.getHbrServerGroupId();
      // groupName is set before loadVm runs, so loadVm's error message can use it.
      this.groupName = group.getName() + "[" + group.getMoValue() + "]";
   }

   @Transactional(readOnly = true)
   private void loadVm() {
      // A group with no secondary VMs fails with IllegalStateException, which go() handles by
      // optionally deleting the move record and rethrowing.
      if (HmsCollections.hasElements(group.getSecondaryVirtualMachines())) {
         // only the first VM of the group is synced
         this.virtualMachine = group.getSecondaryVirtualMachines().get(0);
         this.vmName = virtualMachine.getName() + "[" + virtualMachine.getVcVmMoId() + "]";
         if (HmsCollections.hasElements(virtualMachine.getDisks())) {
            // accessed while the transaction is still open
            for (DiskEntity dEntity : virtualMachine.getDisks()) {
               @SuppressWarnings("unused")
               String replicatedId = dEntity.getReplicatedDiskId();
            }
         }
      } else {
         throw new IllegalStateException("Cannot sync group " + groupName + ", the group has not virtual " + "machines configured for replication.");
      }
   }

   private void findHbrServerView() throws InterruptedException, ExecutionException {
      // The server is looked up by the UUID of the group's HBR server. Its admin view, cast to
      // HbrServerView, creates every stub used later.
      HbrServer hbrServer = serverRegistry.getHbrServer(group.getHbrServer().getUuid());
      hbrServerView = (HbrServerView) hbrServer.getAdminView();
   }

   /**
    * Scans the move record's drm disks for the first one whose disk id equals diskId and returns
    * it, or null if none matches. For the config files the id is "CFGFILES-DISK-ID", which
    * syncVmState sets.
    */
   private HbrDrmDiskEntity findDiskFor(final String diskId) {
      return HmsCollections.find(diskId, moveEntity.getDrmDisks(), new HmsCollections.Comparator<String, HbrDrmDiskEntity>() {
         @Override
         public boolean match(String key, HbrDrmDiskEntity object) {
            return StringUtil.equalStrings(key, object.getDiskId());
         }
      });
   }

   private void loadHbrVm() {
      String hbrGroupId = group.getHbrServerGroupId();
      // The stored HBR group id is turned into a ReplicationGroup reference so that a stub can be
      // created for it.
      ManagedObjectReference hbrGroupMoRef = new MoRef(ReplicationGroup.class, hbrGroupId);
      ReplicationGroup hbrGroup = (ReplicationGroup) hbrServerView.createStub(ReplicationGroup.class, hbrGroupMoRef);
      // If the HBR group has no VMs, hbrVm stays null and go() deletes the move record without
      // syncing.
      if (HmsCollections.hasElements(Arrays.asList(hbrGroup.getVms()))) {
         // only the first VM of the HBR group is used
         ManagedObjectReference vmMoRef = hbrGroup.getVms()[0];
         this.hbrVm = (VirtualMachine) hbrServerView.createStub(VirtualMachine.class, vmMoRef);
      } else {
         this.hbrVm = null;
      }
   }

   @Transactional
   private void cleanUpMoveRecord() {
      // Deletes the move record by vmMoId. It is called on success, on IllegalStateException (both
      // only when cleanupMoveEntity is set), and always when the HBR VM cannot be found.
      vmMoveRepo.removeById(vmMoId);
   }

   @Override
   public void go() throws Exception {
      // Outside startup cleanup the token stays null; the finally block still passes it to
      // release.
      String lockToken = null;
      if (isStartUpCleanup) {
         // ensure no other threads try the same operation on this
         // group
         lockToken = locksManager.lock(groupMoId, 15L, TimeUnit.MINUTES);
      }

      try {
         prepare();
         loadHbrVm();
         // check whether the results from the HBR query are usable
         // if not, we cannot proceed and sync the current state of the object
         // to the DB
         if (hbrVm == null) {
            log.error("Cannot locate HBR virtual machine object for vm " + vmName + ". Most likely group " + groupName + " is not properly configured. Nothing" + " to sync, cleaning up record.");
            // This deletion does not depend on cleanupMoveEntity, and the finally block still runs
            // after the return.
            cleanUpMoveRecord();
            return;
         }

         HmsTask task = new HmsTask(moveEntity.getRelocationTaskId());
         boolean isHmsTaskStillRunning = false;
         boolean hasError = false;
         Exception fault = null;
         // The HMS task counts as still running only if it exists and its state is running.
         if (task.checkExistence()) {
            com.vmware.vim.binding.vim.TaskInfo hmsTaskInfo = task.getInfo();
            isHmsTaskStillRunning = hmsTaskInfo.getState() == com.vmware.vim.binding.vim.TaskInfo.State.running;
         } else {
            // no need to keep a reference to the Task stub, cause if the task
            // is not there, we don't want to do any set*() rollups
            task = null;
         }

         ManagedObjectReference moveTaskRef = hbrVm.getMoveTask();
         com.vmware.vim.binding.hbr.replica.TaskInfo taskInfo = null;
         // With no current move task on the HBR VM, the first recent task whose operation name
         // equals virtualMachineMove is used, together with its info. If none matches, moveTaskRef
         // stays null.
         if (moveTaskRef == null) {
            // look for a move task among the recent tasks of the HBR VM
            for (ManagedObjectReference rTaskRef : hbrVm.getRecentTasks()) {
               Task recentTask = (Task) hbrServerView.createStub(Task.class, rTaskRef);
               com.vmware.vim.binding.hbr.replica.TaskInfo rTaskInfo = recentTask.getInfo();

               if (com.vmware.vim.binding.hbr.replica.TaskInfo.Operation.virtualMachineMove.name().equals(rTaskInfo.getOperation())) {
                  moveTaskRef = rTaskRef;
                  taskInfo = rTaskInfo;
                  break;
               }
            }
         } else {
            Task hbrMoveTask = (Task) hbrServerView.createStub(Task.class, moveTaskRef);
            taskInfo = hbrMoveTask.getInfo();
         }

         // Without an HBR move task only the VM state is synced. The HMS task gets a state only in
         // the second branch, and only during startup cleanup.
         if (moveTaskRef == null) {
            if (isHmsTaskStillRunning || task == null) {
               // the HMS task is still running or no longer exists, only
               // sync the VM state
               try {
                  syncVmState();
                  // no state set here
               } catch (Exception e) {
                  // Something went wrong while executing, this VM state could
                  // not be synced
                  String message = "Cannot sync VM " + vmName;
                  log.error(message, e);
               }
            } else {
               // the HMS task has completed, its state follows the outcome
               // of the sync
               try {
                  if (!syncVmState()) {
                     throw new SdrsFault("Syncing VM " + vmName + " finished with errors, DB state was not persisted.");
                  }
                  if (isStartUpCleanup) {
                     task.setStateSuccess();
                  }
               } catch (Exception e) {
                  // Something went wrong while executing, this VM state could
                  // not be synced
                  String message = "Cannot sync VM " + vmName;
                  log.error(message, e);
                  if (isStartUpCleanup) {
                     task.setStateError(e);
                  }
               }
            }
         } else
            try {
               // A running HBR task is waited on, and its completed info replaces taskInfo. An
               // errored task keeps its info, and its error is also kept in fault.
               if (taskInfo.state == com.vmware.vim.binding.hbr.replica.TaskInfo.State.running) {
                  // the HBR move task is still running, wait for it to finish
                  taskInfo = HbrTaskMonitor.waitForCompletingTaskInfo(hbrServerView, moveTaskRef, "Move task for " + hbrVm._getRef());
               } else if (taskInfo.state == com.vmware.vim.binding.hbr.replica.TaskInfo.State.error) {
                  hasError = true;
                  fault = taskInfo.getError();
               }

               // The sync runs whatever the HBR task's outcome, so the database follows HBR's
               // actual placement even after a failed move.
               if (!syncVmState()) {
                  throw new SdrsFault("Syncing VM " + vmName + " finished with errors, DB state was not persisted.");
               }
               // the HMS task state is only set during startup cleanup
               if (isStartUpCleanup && task != null) {
                  if (taskInfo == null) {
                     // could not find appropriate taskInfo, assume task success
                     task.setStateSuccess();
                  } else {
                     // The final HBR task state is checked first. For example, a task that is
                     // already in error keeps its error info, so it is reported through this
                     // branch.
                     if (taskInfo.getState() == com.vmware.vim.binding.hbr.replica.TaskInfo.State.error) {
                        String message = "HBR task for moving VM " + vmName + " finished with error. The VM was" + " synchronized successfully.";
                        log.warn(message, taskInfo.getError());
                        task.setStateError(taskInfo.getError());
                     } else if (hasError) {
                        log.error("There was an old HBR task for moving VM " + vmName + " what failed" + " marking the HMS task as error.", fault);
                        task.setStateError(fault);
                     } else {
                        log.info("HBR task for moving VM " + vmName + " finished with no error marking the" + " HMS task as success.");
                        task.setStateSuccess();
                     }
                  }
               }
            } catch (Exception e) {
               // Something went wrong while executing, this VM state could
               // not be synced
               String message = "Cannot sync VM " + vmName;
               log.error(message, e);
               // A failure here marks the HMS task as failed only during startup cleanup and only
               // if the task still exists; otherwise the failure is just logged.
               if (isStartUpCleanup && task != null) {
                  task.setStateError(e);
               }
            }
      } catch (IllegalStateException e) {
         if (cleanupMoveEntity) {
            cleanUpMoveRecord();
         }

         throw e;
      } finally {
         // The finally block runs on every path, including the early return and rethrown
         // exceptions.
         locksManager.release(lockToken);
         // once we are done with the cleanup lets clean up the pending move
         // tracker as well
         if (isStartUpCleanup) {
            // The tracker entry is keyed by the VM moId, matching the move record.
            moveCollectionTracker.removeRecord(vmMoId);
         }
      }
   }

   private boolean syncVmState() throws HmsException, SdrsFault {
      // The VM's ident is reused for the config-file folder with its id overwritten. That id is
      // what findDiskFor matches against the drm disks when several datastores share a UUID.
      IdentSpec identSpec = hbrVm.getVirtualMachineIdent();
      identSpec.setId("CFGFILES-DISK-ID");
      try {
         // A folder failure is recorded in the flag instead of thrown, so the disks are still
         // synced before deciding whether to persist.
         syncDatastorePlacedObject(vmName, identSpec, virtualMachine, true);
      } catch (Exception e) {
         log.error("Exception while syncing disk " + vmName + ". Proceeding with syncing disks.", e);
         hasEncounteredErrors = true;
      }
      syncDisksState();
      // setFileLocation may already have changed the entities in memory, but with any error
      // recorded nothing is written to the repository.
      if (this.hasEncounteredErrors) {
         log.error("Syncing VM " + vmName + " from group " + groupMoId + " finished with errors." + " DB state will not be persisted," + " please restart HMS when the system can be synced " + "properly." + " Recoveryng this group is unsafe!!!");
         return false;
      } else {
         updateDbState(virtualMachine);
         return true;
      }
   }

   private void syncDatastorePlacedObject(String objectName, IdentSpec hbrIdentSpec, DatastorePlacedObject object, boolean isFolder) throws SdrsFault, HmsException {
      // The location is cast to HostFilePathLocation; a different location type throws
      // ClassCastException, which callers catch as a failed sync.
      HostFilePathLocation location = (HostFilePathLocation) hbrIdentSpec.getLocation();

      String hbrDatastoreUUID = location.getHostDatastoreUUID();

      // A folder keeps the whole host pathname as its path with no file name. A disk's pathname is
      // split by PathHelper into a path part and a file name.
      String hbrPath = isFolder ? location.getHostPathname() : PathHelper.getPath(location.getHostPathname());
      String hbrFileName = isFolder ? null : PathHelper.getFileName(location.getHostPathname());
      // compare hbr path with the state in the DB
      String hmsDatastoreUUID = object.getDatastoreUuid();
      // The entity changes only when the datastore UUID differs. If the UUIDs match, nothing is
      // written, so the stored path and file name are kept as they are.
      if (!StringUtil.equalStrings(hbrDatastoreUUID, hmsDatastoreUUID)) {
         ManagedObjectNameAndReference[] dsMoRefs = dsInfoMap.getDatastoresByUuid(hbrDatastoreUUID);
         // An unknown UUID raises SdrsFault; the caller turns it into hasEncounteredErrors.
         if (!HmsCollections.hasElements(HmsCollections.asList(dsMoRefs))) {
            // no datastore can be configured for the HBR group
            throw new SdrsFault("Cannot find Datastore for the config files of vm " + vmName + "'s disk " + objectName + ", the HBR server is configured" + " for datastore with UUID " + hbrDatastoreUUID + ", but HMS does not know anything about it.");
         } else if (dsMoRefs.length == 1) {
            // great, just set it to the datastore configured for the
            // HBR group
            final ManagedObjectNameAndReference dsMoRef = dsMoRefs[0];
            setFileLocation(hbrDatastoreUUID, dsMoRef.getRef().getValue(), hbrPath, hbrFileName, object);
         } else {
            // multiple datastores with the same UUID, try to find the
            // datastore moid from the disks recorded for the move
            log.debug("Multiple Datastores found for disk " + objectName + " for VM " + vmName + " : " + Arrays.toString(dsMoRefs));
            // Several datastores share the UUID. The move record's destination datastore is
            // preferred when its UUID agrees; otherwise the first datastore in the list is used.
            final HbrDrmDiskEntity hbrDrmDisk = findDiskFor(hbrIdentSpec.getId());
            if (hbrDrmDisk == null) {
               final ManagedObjectNameAndReference dsToUse = dsMoRefs[0];
               log.error("VM " + vmName + "'s disk " + objectName + " missing from the database. HMS DB is corrupted," + " but HBR server is configured for datastore" + " with UUID " + hbrDatastoreUUID + ", trying to recover...");
               log.warn("Defaulting VM " + vmName + "'s disk " + objectName + " to be configured on" + " datastore " + dsToUse.getName() + "[" + dsToUse.getRef().getValue() + "]" + " which" + " has the same UUID as the one" + " configured in the HBR group " + hbrDatastoreUUID);
               setFileLocation(hbrDatastoreUUID, dsToUse.getRef().getValue(), hbrPath, hbrFileName, object);
            } else {
               // Example: ds-1 and ds-2 both report UUID U. If the recorded destination is ds-2
               // and it resolves to U, ds-2 is used; if it resolves to another UUID, ds-1 is used.
               String dsUUID = dsInfoMap.getDatastoreUuid(hbrDrmDisk.getDestinationDatastoreMoId());
               if (StringUtil.equalStrings(dsUUID, hbrDatastoreUUID)) {
                  log.debug("Configuring VM " + vmName + "'s disk " + objectName + " to use datastore " + hbrDrmDisk.getDestinationDatastoreMoId());
                  setFileLocation(hbrDatastoreUUID, hbrDrmDisk.getDestinationDatastoreMoId(), hbrPath, hbrFileName, object);
               } else {
                  final ManagedObjectNameAndReference dsToUse = dsMoRefs[0];
                  log.error("VM " + vmName + "'s disk " + objectName + " was scheduled to be" + " moved on datastore with UUID " + dsUUID + " which is datastore " + hbrDrmDisk.getDestinationDatastoreMoId() + ", but HBR server is configured" + " for datastore with UUID " + hbrDatastoreUUID);
                  log.warn("Defaulting VM " + vmName + "'s disk" + objectName + " to be configured on" + " datastore " + dsToUse.getName() + "[" + dsToUse.getRef().getValue() + "] which has the same UUID as the " + " one configured in the" + " HBR group " + hbrDatastoreUUID);
                  setFileLocation(hbrDatastoreUUID, dsToUse.getRef().getValue(), hbrPath, hbrFileName, object);
               }
            }
         }
      }
   }

   private void syncDisksState() {

      if (HmsCollections.hasElements(virtualMachine.getDisks())) {
         for (DiskEntity diskEntity : virtualMachine.getDisks()) {
            // Disks marked as removed on the target are skipped entirely.
            if (!diskEntity.isRemovedOnTarget()) {

               String diskName = diskEntity.getDestinationDiskFileName() + "[device key : " + diskEntity.getDeviceKey() + ", RDID : " + diskEntity.getReplicatedDiskId() + "]";
               // find the disk and compare the datastore configuration
               ManagedObjectReference diskMoRef = null;
               try {
                  diskMoRef = hbrVm.getDisk(diskEntity.getReplicatedDiskId());
               } catch (final HbrDiskNotFound e) {
                  log.error("Cannot find HBR disk for replicated disk " + diskName + " for vm " + vmName, e);
               }
               if (diskMoRef != null) {
                  Disk hbrDisk = (Disk) hbrServerView.createStub(Disk.class, diskMoRef);
                  IdentSpec identSpec = hbrDisk.getDiskIdent();
                  try {
                     syncDatastorePlacedObject(diskName, identSpec, diskEntity, false);
                  } catch (Exception e) {
                     log.error("Exception while syncing disk " + diskName + ". Proceeding with other disks.", e);
                     hasEncounteredErrors = true;
                  }
               }
            }
         }
      }
   }

   /**
    * Writes the datastore moId, UUID, path and file name onto the entity, then sets its datacenter
    * name to what dsInfoMap returns for the datastore's parent datacenter.
    */
   private void setFileLocation(String datastoreUuid, String datastoreMoId, String path, String fileName, DatastorePlacedObject entity) {
      entity.setDatastoreMoId(datastoreMoId);
      entity.setDatastoreUUID(datastoreUuid);
      entity.setPath(path);
      entity.setFileName(fileName);
      String dcName = dsInfoMap.getParentDatacenterMoId(datastoreMoId);
      entity.setDatacenterName(dcName);
   }

   @Transactional
   private void updateDbState(final SecondaryVirtualMachineEntity vm) {
      // The VM entity is persisted first; the move record is then deleted only when
      // cleanupMoveEntity is set.
      sVmRepo.update(vm);
      if (this.cleanupMoveEntity) {
         cleanUpMoveRecord();
      }
   }

   @Override
   protected String getTaskInfo() {
      // Adds this task's ids and both flags to the base task description.
      StringBuilder builder = new StringBuilder(super.getTaskInfo());
      builder.append("; groupMoId: ");
      builder.append(groupMoId);
      builder.append("; vmMoId: ");
      builder.append(vmMoId);
      builder.append("; cleanupMoveEntity: ");
      builder.append(cleanupMoveEntity);
      builder.append("; isStartUpCleanup: ");
      builder.append(isStartUpCleanup);
      return builder.toString();
   }
}
