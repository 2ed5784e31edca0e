/*
 * Destroys a secondary replication group as an asynchronous task. go() optionally locks the group
 * and loads its entity and disks, then removes datastore tags. For a configured group it stops
 * monitoring, reverts a test-bubble image or commits a failover image, and then either removes the
 * group from the HBR server or disables dormant replication on the recovered VM. Placeholder disks
 * are then cleaned up when that is allowed. Finally either the whole group, its records,
 * namespaces and host keys are removed, or only its HBR server group id is cleared. Most steps log
 * failures and let destruction go on; progress is reported at 20 and 40.
 */
package com.vmware.hms.replication;

import com.vmware.hms.db.LocksManager;
import com.vmware.hms.db.entities.DiskEntity;
import com.vmware.hms.db.entities.GroupImageEntity;
import com.vmware.hms.db.entities.SecondaryGroupEntity;
import com.vmware.hms.db.entities.SecondaryVirtualMachineEntity;
import com.vmware.hms.db.entities.VirtualMachineEntity;
import com.vmware.hms.db.repository.GroupImageRepository;
import com.vmware.hms.db.repository.GroupInstanceRepository;
import com.vmware.hms.db.repository.SecondaryGroupRepository;
import com.vmware.hms.gateway.vc.VcEncryptionUtils;
import com.vmware.hms.net.ServerRegistryHms;
import com.vmware.hms.recovery.RecoveryUtils;
import com.vmware.hms.replica.GroupImageManager;
import com.vmware.hms.replica.RevertImageSpec;
import com.vmware.hms.replication.utils.ConfigHelper;
import com.vmware.hms.sdrs.DatastoreTaggingService;
import com.vmware.hms.task.TaskRunnable;
import com.vmware.hms.updates.ChangeMonitor;
import com.vmware.hms.util.DatastoreHelper;
import com.vmware.hms.util.MoRefFactory;
import com.vmware.hms.util.VcTaskMonitor;
import com.vmware.hms.vmcrypt.hks.HostKeyService;
import com.vmware.jvsl.sessions.net.VcServerView;
import com.vmware.jvsl.util.MoRef;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.HbrManager;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;

import java.util.List;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;
import org.springframework.transaction.annotation.Transactional;

/**
 * This is a job that runs asynchronously to destroy the group
 * {@code precondition:
 *      The group isn't active for replication. For example the object exists
 *      in the database, but hasn't been added for replication at hbr yet.
 * }
 */
@Configurable
public class SecondaryDestroyJob extends TaskRunnable {
   private static final Logger log =
         LoggerFactory.getLogger(SecondaryDestroyJob.class);

   /**
    * Group being destroyed; go() also synchronizes on this object, so two jobs holding the same
    * instance run one after the other in this process.
    */
   protected final SecondaryGroupImpl<?, ?> group;
   /**
    * Monitoring is stopped through this only when the group is configured.
    */
   private final ReplicationMonitor replicationMonitor;
   /**
    * Used only when internalLocking is true; the token taken in go() is released in its finally
    * block.
    */
   protected final LocksManager lockManager;
   private final ChangeMonitor changeMonitor;

   /**
    * If true then the whole replication group will be destroyed in addition to
    * removing the group from part of Hbr. Otherwise only the part of Hbr will
    * be removed and the rest of the group resourses will be retained. For
    * example the groupMoId will be the same if the group is edited.
    */
   private final boolean destroyGroup;

   /**
    * If the parameter is true the locks are acquired by the job. Other client
    * code can disable this if it already has the group instance locked.
    */
   private final boolean internalLocking;

   /**
    * If true, then replica disks will be preserved during group deletion. Disks
    * will still be removed from VC either during VM deletion (with their datastore area)
    * or during manual removal.
    */
   private final boolean preserveReplicaDisks;

   @Autowired
   private GroupImageRepository groupImageRepository;

   /**
    * Instance records are deleted by group moid only when destroyGroup is true.
    */
   @Autowired
   private GroupInstanceRepository groupInstanceRepository;

   /**
    * Reverts a test-bubble image at HBR or commits to a failover image for an uncommitted group.
    */
   @Autowired
   private GroupImageManager groupImageManager;

   /**
    * Untagging runs before any other removal in go().
    */
   @Autowired
   private DatastoreTaggingService datastoreTaggingService;

   /**
    * Reloads the test recovery VM from its placeholder path.
    */
   @Autowired
   private RecoveryUtils recoveryUtils;

   /**
    * Supplies the local VC admin view, its HbrManager and the admin gateway used for encryption
    * key info.
    */
   @Autowired
   private ServerRegistryHms serverRegistry;

   /**
    * Turns the stored test recovery VM moid into a local VC reference.
    */
   @Autowired
   private MoRefFactory moRefFactory;

   @Autowired
   private SecondaryGroupRepository secondaryGroupRepository;

   /**
    * Removes host keys of encrypted, non-excluded disks when the whole group is destroyed.
    */
   @Autowired
   private HostKeyService hostKeyService;

   /**
    * Maps a datastore moid to its parent datacenter, which namespace removal needs.
    */
   @Autowired
   private DatastoreInfoMap datastoreInfoMap;

   /**
    * The three flags are fixed for the life of the job; with internalLocking false the caller must
    * already hold the group lock.
    */
   public SecondaryDestroyJob(
         SecondaryGroupImpl<?, ?> group,
         ReplicationMonitor replicationMonitor,
         LocksManager lockManager,
         ChangeMonitor changeMonitor,
         boolean destroyGroup, boolean internalLocking,
         boolean preserveReplicaDisks) {
      this.group = group;
      this.replicationMonitor = replicationMonitor;
      this.lockManager = lockManager;
      this.changeMonitor = changeMonitor;
      this.destroyGroup = destroyGroup;
      this.internalLocking = internalLocking;
      this.preserveReplicaDisks = preserveReplicaDisks;
   }

   /**
    * Loads the group entity read-only; the disks of its only VM are touched so they are available
    * later, when cleanupNamespaces and removeHostKeys iterate them.
    */
   @Transactional(readOnly=true)
   private void loadGroupTx(SecondaryGroupImpl<?, ?> group) {
      group.load(secondaryGroupRepository);
      SecondaryGroupEntity groupEntity =
            group.getEntity();

      List<? extends VirtualMachineEntity> vms = groupEntity.getVirtualMachines();
      // Some instances of the group may not have instance configured, the group can have 0 or 1 VMs.
      if (!vms.isEmpty()) {
         VirtualMachineEntity vm = vms.get(0);
         // Get disks collection to cause proxy load.
         vm.getDisks().size();
      }
   }

   /**
    * Removes the VM configuration namespace and then each disk's destination namespace, each only
    * if empty. Every removal has its own catch, so one failing datastore does not stop the rest,
    * and this method never throws. Only the first VM of the group is used.
    */
   private void cleanupNamespaces(SecondaryGroupEntity secondaryGroupEntity) {
      //TBD Force disk loading when fetching group
      List<? extends VirtualMachineEntity> vms = secondaryGroupEntity.getVirtualMachines();
      if (vms.isEmpty()) {
         return;
      }
      VirtualMachineEntity vmEntity = vms.get(0);

      try {
         // The datacenter is looked up from the datastore moid because removeNamespaceIfEmpty
         // takes it as an argument.
         ManagedObjectReference dc = datastoreInfoMap.getParentDatacenter(
               new MoRef(Datastore.class, vmEntity.getDatastoreMoId()).getValue());
         String path = DatastoreHelper.removeNamespaceIfEmpty(serverRegistry
               .getLocalVcAdminView(), vmEntity.getDatastoreMoId(),
               vmEntity.getConfigFilesPath(), dc);
         log.info("VM namespace '" + path + "' cleanup succeeded");
      } catch (Throwable e) {
         log.warn("VM namespace cleanup failed");
      }
      // Disks are processed even when the VM namespace removal failed.
      for (DiskEntity disk : vmEntity.getDisks()) {
         // The key id is read outside the try so the failure log can name the disk.
         String id = disk.getKeyId();
         try {
            ManagedObjectReference dc = datastoreInfoMap.getParentDatacenter(
                  new MoRef(Datastore.class, disk.getDestinationDatastoreMoid()).getValue());
            String path = DatastoreHelper.removeNamespaceIfEmpty(
                  serverRegistry.getLocalVcAdminView(), disk.getDestinationDatastoreMoid(),
                  disk.getDestinationPath(), dc);
            log.info("Disk namespace '" + path + "' cleanup succeeded");
         } catch (Throwable e) {
            log.warn("Disk namespace cleanup failed for ID '" + id + "'");
         }
      }
   }

   @Override
   public void go() throws Exception {
      // Everything below, including lock release, runs while holding the group monitor.
      synchronized (group) {
         String groupMoId = group._getRef().getValue();
         log.info("Destroying replication group. Group moid:" + groupMoId);

         // The task is marked running before the lock is taken, so time spent waiting for the lock
         // shows as running.
         task.setStateRunning();
         String lockToken = null;
         if (this.internalLocking) {
            // The lock is taken before the group is loaded, so the loaded state cannot change
            // under the job.
            lockToken = this.lockManager.lock(groupMoId);
         }

         try {
            // Loading must come first: untagging and every later step read group.getEntity().
            loadGroupTx(group);

            // It is important to remove the datastore tags first, before actually
            // removing anything else. The removal of datastore tags depends on the current
            // state of the system and if they are removed later, the system will lose that
            // state and retry the operations on next cycle (so datastore tags would be
            // missing forever).
            datastoreTaggingService.untagGroupDatastores(group.getEntity());

            //TBD: Cleanup can be refactored to avoid repetition.
            String msgDestroyContinues =
                  "Destruction of group " + groupMoId + " will continue.";
            // Set when removing the group from the HBR server fails; it later prevents placeholder
            // disk cleanup.
            boolean hbrGroupProblem = false;

            // Monitoring, images and HBR server state exist only for a configured group, so this
            // whole block is skipped otherwise.
            if (group.isConfigured()) {
               try {
                  // Monitoring is stopped before teardown; a failure here is only logged.
                  replicationMonitor.stopMonitoring(groupMoId);
               } catch(Exception ex) {
                  log.warn("Stopping replication monitor failed." +
                        msgDestroyContinues, ex);
               }
               task.updateProgress(20);

               try {
                  // An uncommitted group may still have a pending image; no image row for the
                  // group moid means nothing to revert or commit.
                  if (group.getEntity().isCommitted() == false) {
                     // Commit to failover image could have failed, or the group is not recovered (for example group has a test vm).
                     // In this case the pending image is reverted or committed before destruction.
                     SecondaryGroupEntity entity = group.getEntity();
                     GroupImageEntity groupImageEntity = groupImageRepository.findByGroupMoId(groupMoId);
                     if (groupImageEntity != null) {
                        boolean isBubbleImage = groupImageEntity.isTestBubbleImage();
                        String msgGrp = "Group " + groupMoId;
                        String msgGrpImage = (isBubbleImage ? "testBubble" : "failover") +
                              " image for instance " + groupImageEntity.getGroupInstanceId();
                        log.debug(msgGrp + " has " + msgGrpImage);
                        if (isBubbleImage) {
                           log.debug(msgGrp + " - reverting test bubble image ");
                           // The test VM is reloaded from its placeholder or unregistered before
                           // the HBR image is destroyed.
                           cleanupTestRecoveredVm();

                           groupImageManager.destroyHbrServerImage(
                                 new RevertImageSpec(entity.getMoValue(),
                                       entity.getHbrServer().getUuid(), entity.getHbrServerGroupId()));

                           log.debug(msgGrpImage + " reverted at HBR.");
                        } else {
                           log.debug(msgGrp + " - committing to failover image.");
                           groupImageManager.commitToImage(entity, groupImageEntity.getId(), false);
                           log.debug(msgGrpImage + " committed.");
                        }
                     }
                  } // Else there is nothing to commit.
               } catch (Throwable t) {
                  // Any Throwable from image handling is logged and destruction continues.
                  // isCommitted is read again below instead of being reused, so a change made by
                  // the commit is seen there.
                  log.error("Failed to handle group images gracefully for group "
                        + groupMoId + "." +
                        " If the group had a test image" +
                        " it has not been reverted." +
                        " If the group had a failover image" +
                        " it has not been committed." +
                        " Group destruction will continue.", t);
               }

               // An uncommitted group is removed from the HBR server; the false argument keeps the
               // primary VM from being removed, per the comment below.
               if (group.getEntity().isCommitted() == false) {
                  // Group is not committed.
                  try {
                     // For DHBR group, delete HBR group id, but not try to remove the primary VM from HBR
                     group.unconfigureHbrServer(false);
                  } catch(ManagedObjectNotFound mofEx) {
                     // A missing HBR group is not fatal, but it still marks hbrGroupProblem and so
                     // skips disk cleanup.
                     log.info("The replication group is not committed to image, " +
                           "but the hbr group is missing.");
                     hbrGroupProblem = true;
                  } catch (Exception ex) {
                     log.warn("Unconfigure VR Server failed. " +
                           msgDestroyContinues, ex);
                     hbrGroupProblem = true;
                  }
               } else {
                  // Group is committed to failover image.
                  if (group.getEntity().
                        getSecondaryVirtualMachines().get(0).isOptimizeReprotect()) {

                     // With optimized reprotect, dormant replication of the recovered VM is
                     // disabled; when no recovered VM moid is stored, nothing is done.
                     String vcVmMoId = group.getEntity().
                           getSecondaryVirtualMachines().get(0).getRecoveredVmMoId();
                     if (vcVmMoId != null) {
                        MoRef vmMor = new MoRef(VirtualMachine.class, vcVmMoId);
                        try {
                           HbrManager hbrManager = 
                              serverRegistry.getLocalVcAdminView().getHbrManager();
                           // Disabling happens only if a dormant replication exists; the VC task
                           // is awaited and a non-success result is only logged.
                           if (ConfigHelper.dormantReplicationExists(hbrManager, vmMor)) {
                              log.info("Disabling dormant replication for VM[" 
                                    + vcVmMoId + "]");
                              ManagedObjectReference taskMor =
                                    hbrManager.disableReplication(vmMor);
                              TaskInfo taskInfo = VcTaskMonitor.waitForCompletingTaskInfo(
                                    serverRegistry.getLocalVcAdminView(), taskMor, "Disable replication for vm " + vmMor);
                              if (taskInfo.getState() != TaskInfo.State.success) {
                                 log.error("Failed to disable dormant replication for vm "
                                       + vcVmMoId, taskInfo.getError());
                              }
                           }
                        } catch(Exception e) {
                           log.error("Failed to disable dormant replication for VM["
                                 + vcVmMoId + "]", e);
                        }
                     }
                  } else {
                     // Committed without optimized reprotect: nothing is removed from HBR.
                     log.info("The group '" + groupMoId + "' is recovered. " +
                       "No need to remove it from hbr.");
                  }
               }

               task.updateProgress(40);
            }

            // Placeholder disks are removed only for an uncommitted group with no HBR problem and
            // preservation off. Example: uncommitted, hbrGroupProblem true, preserveReplicaDisks
            // false gives no cleanup and the last branch's log.
            if (group.getEntity().isCommitted() == false && hbrGroupProblem == false && !preserveReplicaDisks) {
               // Disk will be cleaned up in the recovery of vm
               // either during removal of vm entity
               // or during the recovery
               try {
                  group.cleanupPlaceholderDisks(true);
               } catch(Exception ex) {
                  log.warn("Cleanup of placeholder disks failed. " +
                        msgDestroyContinues, ex);
               }
            } else if (preserveReplicaDisks) {
               log.info("Preserve replica disks option is enabled. Disk cleanup was skipped.");
            } else {
               log.info("The group '" + groupMoId + "' is recovered. " +
                     "Disk cleanup was skipped");
            }

            // Stays 0 when the group is kept, and is reported as such to setStateSuccess.
            long groupVersion = 0;
            if (destroyGroup) {
               // The entity is held before removal so its VMs, disks and paths can still be read
               // by the cleanup calls after removeAndGetVersion.
               SecondaryGroupEntity entity = group.getEntity();

               groupVersion = group.removeAndGetVersion();
               // Image and instance records are deleted by group moid once the group itself is
               // removed.
               groupImageRepository.removeByGroupMoId(groupMoId);
               groupInstanceRepository.removeByGroupMoId(groupMoId);
               // Unlike cleanupNamespaces, an exception from removeHostKeys or the removals above
               // leaves go(), so the task is not marked successful; the lock is still released.
               cleanupNamespaces(entity);
               removeHostKeys(entity);
            } else {
               // Keeping the group clears only its HBR server group id, so resources such as the
               // group moid remain for reuse after an edit.
               group.getEntity().setHbrServerGroupId(null);
               group.onUpdate();
            }

            // Reached only when no step above threw.
            task.setStateSuccess(groupVersion);
            log.info("Group destroyed. Group moid:" + groupMoId);
         } finally {
            // Releases only a lock this job took; runs on both success and failure.
            if (this.internalLocking) {
               this.lockManager.release(lockToken);
            }
         }
      }
   }

   /**
    * For each VM, non-excluded encrypted disks become key specs using the VM's key provider type.
    * Encryption info is fetched only when at least one spec exists, and keys are removed only for
    * a vCenter or native provider. Example: disks plain, encrypted and excluded-encrypted give one
    * spec.
    */
   private void removeHostKeys(SecondaryGroupEntity entity) {
      for (VirtualMachineEntity vmEntity : entity.getVirtualMachines()) {
         List<DiskEntity> disks = vmEntity.getDisks();

         final HostKeyService.DiskKeySpec[] diskKeySpecs = disks.stream()
               .filter(disk -> !disk.isExcluded() && disk.isEncrypted())
               .map(disk -> HostKeyService.toDiskKeySpec(disk, vmEntity.getVmKeyProviderType()))
               .toArray(HostKeyService.DiskKeySpec[]::new);

         if (diskKeySpecs.length > 0) {
            VcEncryptionUtils.EncryptionKeyInfo info = serverRegistry.getAdminVcGateway()
                  .getEncryptionUtils().getEncryptionKeysInfo(entity, false);
            if (info.isVCenterOrNativeKeyProvider()) {
               hostKeyService.removeKeys(diskKeySpecs);
            }
         }
      }
   }

   /**
    * Nothing happens when there is no test recovery VM. With a placeholder path the VM is reloaded
    * from it, otherwise it is unregistered; then the stored moids and path are cleared.
    */
   private void cleanupTestRecoveredVm() throws Exception {
      ManagedObjectReference testRecoveryVm = getTestRecoveryVm();
      if(testRecoveryVm != null) {
         String placeholderVmPath = getPlaceholderVmPath();
         if(placeholderVmPath != null) {
            reloadFromPath(testRecoveryVm, placeholderVmPath);
         } else {
            unregisterVm(testRecoveryVm);
         }
         resetTestRecoveryVm();
      }
   }

   /**
    * Reads the test recovery VM moid from the group's first VM; the caller treats null as no test
    * VM.
    */
   private ManagedObjectReference getTestRecoveryVm() throws InterruptedException, ExecutionException {
      return moRefFactory.toLocalVc(VirtualMachine.class,
         group.getEntity().getVirtualMachines().get(0).getTestRecoveryVmMoId());
   }

   /**
    * A null result makes cleanupTestRecoveredVm unregister the VM instead of reloading it.
    */
   private String getPlaceholderVmPath() {
      return group.getEntity().getVirtualMachines().get(0)
         .getRecoveryPlaceholderVmPath();
   }

   /**
    * The VM is powered off first; a failed power-off throws before the reload is attempted.
    */
   private void reloadFromPath(ManagedObjectReference vmRef, String placeholderVmPath) throws Exception {
      log.trace(String.format("Reloading VM %s form path %s", vmRef.getValue(), placeholderVmPath));
      VcServerView vcView = serverRegistry.getLocalVcAdminView();
      VirtualMachine vm = (VirtualMachine)vcView.createStub(VirtualMachine.class, vmRef);
      powerOffVm(vcView, vm);
      recoveryUtils.reloadFromPath(serverRegistry.getLocalVcAdminView(), vmRef, placeholderVmPath);
   }

   /**
    * Only ManagedObjectNotFound is tolerated; other errors, including a failed power-off,
    * propagate to the image handling catch in go().
    */
   private void unregisterVm(ManagedObjectReference vmRef) throws Exception {
      log.trace(String.format("Unregistering VM %s", vmRef.getValue()));
      VcServerView vcView = serverRegistry.getLocalVcAdminView();
      VirtualMachine vm = (VirtualMachine)vcView.createStub(VirtualMachine.class, vmRef);
      try {
         powerOffVm(vcView, vm);
         log.debug("Unregistering vm " + vmRef.getValue());
         vm.unregister();
      } catch (ManagedObjectNotFound mofEx) {
         // This is not considered a problem if a vm was already removed by the end user.
         log.info("Could not find vm with moid " + vmRef.getValue());
      }
   }

   /**
    * Acts only on a powered-on VM; other power states are left alone. The power-off task is
    * awaited, and a non-success result is logged and its error thrown.
    */
   private void powerOffVm(VcServerView vcView, VirtualMachine vm) throws Exception {
      if(VirtualMachine.PowerState.poweredOn == vm.getRuntime().getPowerState()) {
         ManagedObjectReference powerOffMoRef = vm.powerOff();
         TaskInfo taskInfo = VcTaskMonitor.waitForCompletingTaskInfo(
               vcView, powerOffMoRef, "Power off vm " + vm._getRef());
         if(taskInfo.getState() != TaskInfo.State.success) {
            log.error("Failed to power off vm " + vm._getRef());
            throw taskInfo.getError();
         }
      }
   }

   /**
    * Clears the test VM moid, placeholder path and recovered VM moid on the loaded entity; nothing
    * is saved here.
    */
   private void resetTestRecoveryVm() {
      SecondaryGroupEntity groupEntity = group.getEntity();
      SecondaryVirtualMachineEntity vm =
         groupEntity.getVirtualMachines().get(0);

      vm.setTestRecoveryVmMoId(null);
      vm.setRecoveryPlaceholderVmPath(null);
      vm.setRecoveredVmMoId(null);
   }

   /**
    * Appends the group moid and the three flags to the base description, for example "; groupMoId:
    * X; destroyGroup: true; internalLocking: false; preserveReplicaDisks: false".
    */
   @Override
   protected String getTaskInfo() {
      StringBuilder sb = new StringBuilder(super.getTaskInfo());
      sb.append("; groupMoId: ").append(group._getRef().getValue());
      sb.append("; destroyGroup: ").append(destroyGroup);
      sb.append("; internalLocking: ").append(internalLocking);
      sb.append("; preserveReplicaDisks: ").append(preserveReplicaDisks);
      return sb.toString();
   }
}
