/*
 * Reconciles each virtual machine taken from the waiting list with its replication state in
 * vCenter and in the HMS database, then acts on the difference. processVmAsync waits for start()
 * and wraps the work in the configured callable wrappers. It then hands off to
 * processVmAsyncInternal, which classifies the VM and either acts at once when no group owns it or
 * runs doProcessLocked through the group's lock. doProcessLocked fills a VmStateChanges from
 * calcVmStateChanges and calculateDiskDifferences, and processVm picks one action: unconfigure in
 * HMS, disable in vCenter, flag a missing configuration, or push disk, settings and hardware
 * changes to the group. A reconfigure that fails while the VM's config change version moves raises
 * VmConfigurationReplicationException, which processVmAsyncWithRetry turns into another queue
 * entry; failedVmsLastConfigChanged carries the version between attempts.
 */
package com.vmware.hms.monitor.vm;

import com.vmware.hms.HmsEvent;
import com.vmware.hms.HmsException;
import com.vmware.hms.HmsTask;
import com.vmware.hms.db.LocksManager;
import com.vmware.hms.db.entities.DiskEntity;
import com.vmware.hms.db.entities.HbrServerEntity;
import com.vmware.hms.db.entities.PrimaryGroupEntity;
import com.vmware.hms.db.entities.PrimaryVirtualMachineEntity;
import com.vmware.hms.db.entities.SecondaryGroupEntity;
import com.vmware.hms.db.entities.SecondaryVirtualMachineEntity;
import com.vmware.hms.db.entities.VirtualMachineEntity;
import com.vmware.hms.db.repository.HbrServerRepository;
import com.vmware.hms.db.repository.PrimaryGroupRepository;
import com.vmware.hms.db.repository.PrimaryVirtualMachineRepository;
import com.vmware.hms.db.repository.SecondaryGroupRepository;
import com.vmware.hms.fault.FaultFactory;
import com.vmware.hms.net.HmsServer;
import com.vmware.hms.net.HmsServerView;
import com.vmware.hms.net.ServerRegistryHms;
import com.vmware.hms.remote.SiteManagerInt;
import com.vmware.hms.replication.GroupReference;
import com.vmware.hms.replication.PrimaryGroupImpl;
import com.vmware.hms.replication.VersionedGroupStatus;
import com.vmware.hms.replication.capabilities.DsClusterTargetCapability;
import com.vmware.hms.replication.capabilities.ReplicationCapabilities;
import com.vmware.hms.replication.capabilities.VmodlCapabilitiesAdapter;
import com.vmware.hms.replication.utils.ConfigHelper;
import com.vmware.hms.replication.utils.DiskIdent;
import com.vmware.hms.replication.utils.DiskInfo;
import com.vmware.hms.replication.utils.HmsVmDifference;
import com.vmware.hms.replication.utils.UnsupportedDiskTypeException;
import com.vmware.hms.server.GroupFactory;
import com.vmware.hms.util.CompletableFutureUtil;
import com.vmware.hms.util.EventPoster;
import com.vmware.hms.util.GroupMoRef;
import com.vmware.hms.util.IdGenerator;
import com.vmware.hms.util.VcTaskMonitor;
import com.vmware.hms.vlsi.SynchronousFuture;
import com.vmware.jvsl.executors.CallableWrapper;
import com.vmware.jvsl.executors.WrappingScheduledExecutorService;
import com.vmware.jvsl.sessions.NotInitializedException;
import com.vmware.jvsl.sessions.net.VcServer;
import com.vmware.jvsl.sessions.net.VcServerView;
import com.vmware.jvsl.util.Exceptions;
import com.vmware.jvsl.util.MoRef;
import com.vmware.jvsl.util.SslUtil;
import com.vmware.jvsl.util.StringUtil;
import com.vmware.jvsl.util.VlsiCompletableFuture;
import com.vmware.vim.binding.hms.DatastorePath;
import com.vmware.vim.binding.hms.Disk;
import com.vmware.vim.binding.hms.ExcludedDiskSpec;
import com.vmware.vim.binding.hms.Group;
import com.vmware.vim.binding.hms.UpdatedDisk;
import com.vmware.vim.binding.hms.fault.HmsMethodFault;
import com.vmware.vim.binding.hms.fault.NewDiskAddedFault;
import com.vmware.vim.binding.hms.fault.VmMissingReplicationConfiguration;
import com.vmware.vim.binding.hms.fault.VmUnsupportedDiskType;
import com.vmware.vim.binding.hms.remote.RemoteSite;
import com.vmware.vim.binding.hms.remote.fault.HmsServerNotRegistered;
import com.vmware.vim.binding.vim.Description;
import com.vmware.vim.binding.vim.HbrManager;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vim.VirtualDiskManager;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.fault.InvalidState;
import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.binding.vim.vm.ReplicationConfigSpec;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualDisk;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.vmomi.core.Future;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import javax.persistence.EntityNotFoundException;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;
import org.springframework.transaction.annotation.Transactional;

@Configurable
public class VmWaitingListConsumerJobImpl extends VmActionMemoryStorage {

   public static final Logger log = LoggerFactory.getLogger("hms.monitor.vm.WaitingListConsumerJob");

   /**
    * Source of the local vCenter views, of the admin gateway that reads replication specs, and of
    * the destination HMS servers used for remote group stubs.
    */
   private final ServerRegistryHms serverRegistry;
   /**
    * Provides the per-group lock taken around doProcessLocked on the queue path, keyed by the
    * group MoID.
    */
   private final LocksManager locksManager;
   /**
    * Applied in array order around each VM's work, so the last wrapper ends up outermost; an empty
    * array runs the work unwrapped.
    */
   private final CallableWrapper[] vmProcessingWrappers;

   /**
    * Gate for all processing: processVmAsync composes on it, so work requested before start()
    * waits instead of running.
    */
   private final CompletableFuture<Void> initFuture;

   @Autowired
   private GroupFactory groupFactory;

   @Autowired
   private PrimaryGroupRepository primaryGroupRepository;

   @Autowired
   private PrimaryVirtualMachineRepository primaryVirtualMachineRepository;

   @Autowired
   private SecondaryGroupRepository secondaryGroupRepository;

   @Autowired
   private HbrServerRepository hbrServerRepository;

   @Autowired
   private VmodlCapabilitiesAdapter vmodlCapsAdapter;

   private final SiteManagerInt siteManager;

   /**
    * Keyed by VM MoID, it holds the vCenter config changeVersion seen after a failed reconfigure
    * that coincided with a config change. While an entry exists, the next attempt ignores the
    * group configuration state. The entry is cleared when an attempt ends without a new version or
    * when the VM leaves the replicationEnabled state. It is a concurrent map because attempts
    * complete on executor threads.
    */
   private final Map<String, String> failedVmsLastConfigChanged;

   public VmWaitingListConsumerJobImpl(
         long retryInterval,
         ServerRegistryHms serverRegistry,
         LocksManager locksManager,
         Executor executor,
         WrappingScheduledExecutorService scheduledExecutor,
         SiteManagerInt siteManager,
         CallableWrapper[] vmProcessingWrappers)
   {
      // The retry interval and both executors go to the superclass; the work below uses only the
      // executor passed into each processVmAsync call.
      super(executor, scheduledExecutor, retryInterval);

      this.initFuture = new CompletableFuture<>();

      this.serverRegistry = serverRegistry;
      this.siteManager = siteManager;

      this.locksManager = locksManager;
      this.vmProcessingWrappers = vmProcessingWrappers;
      this.failedVmsLastConfigChanged = new ConcurrentHashMap<>();
   }

   /**
    * Completes initFuture once; later calls have no effect, and processing requests made earlier
    * now proceed.
    */
   public void start() {
     initFuture.complete(null);
   }

   @Override
   protected CompletableFuture<Void> processVmAsync(String vmMoId, Executor executor) {
      // thenCompose delays building the callable until start() has run; the returned future
      // follows the future produced by the wrapped work.
      return initFuture.thenCompose(p -> {
        Callable<CompletableFuture<Void>> callable = () -> {
            CompletableFuture<Void> result = new CompletableFuture<>();
            // processVmAsyncWithRetry can throw before it completes result; that exception escapes
            // call() and is turned into a failed future below.
            processVmAsyncWithRetry(vmMoId, executor, result);
            return result;
         };

         for (CallableWrapper wrapper : vmProcessingWrappers) {
            callable = wrapper.wrapCallable(callable);
         }

         // An exception from any wrapper's call() becomes a failed future here instead of escaping
         // into initFuture's callback.
         try {
            return callable.call();
         } catch (Exception exc) {
            return CompletableFutureUtil.createFailedFuture(exc);
         }
      });
   }

   /**
    * Runs one attempt and copies its outcome into result. Success completes result with null.
    * Failure completes it with the unwrapped cause and, for a configuration-version mismatch,
    * first puts the VM back on the queue.
    */
   protected void processVmAsyncWithRetry(String vmMoId, Executor executor, CompletableFuture<Void> result)
         throws Exception {
      CompletableFuture<Void> processVmResult = new CompletableFuture<>();
      // processVmAsyncInternal completes processVmResult from its callbacks; only an exception
      // thrown while it sets up leaves this method directly.
      processVmAsyncInternal(vmMoId, executor, processVmResult);
      processVmResult
            .thenAccept(result::complete)
            .exceptionally(fault -> {
               // Faults from dependent stages arrive wrapped in CompletionException; unwrapping
               // lets the instanceof check below see the real type.
               if (fault instanceof CompletionException) {
                  fault = fault.getCause();
               }

               if (fault instanceof VmConfigurationReplicationException) {
                  // schedule the VM for another processing attempt
                  enqueueOptimistically(vmMoId);
               }

               // The caller's future still fails even when the VM was requeued, so the retry is a
               // separate later run, not a continuation of this one.
               result.completeExceptionally(fault);
               return null;
            });
   }

   /**
    * Asynchronous classification of one VM. The name is read from vCenter without blocking and
    * everything else happens in its callback. Because of that, result must be completed on every
    * path inside the callback, which the final catch guarantees for thrown errors.
    */
   protected void processVmAsyncInternal (String vmMoId, Executor executor, CompletableFuture<Void> result)
         throws Exception {

      final ManagedObjectReference vmMoRef = new MoRef(VirtualMachine.class, vmMoId);
      final VirtualMachine vmInVc = createStubForLocalVcVm(vmMoRef);

      VlsiCompletableFuture<String> nameFuture = new VlsiCompletableFuture<>();
      vmInVc.getName(nameFuture);
      nameFuture.whenComplete((name, nameFault) -> {
         boolean isPresentInVc = true;
         // Read before checkVmStateInHms may remove the entry, so a VM retried after a version
         // change still skips the group configuration-state check on this attempt.
         boolean finalIgnoreGroupState = failedVmsLastConfigChanged.containsKey(vmMoId);

         // ManagedObjectNotFound means vCenter no longer has the VM, which is a state to reconcile
         // rather than an error; any other fault ends the attempt.
         if (nameFault instanceof ManagedObjectNotFound) {
            isPresentInVc = false;
         } else if (nameFault != null) {
            result.completeExceptionally(nameFault);
            return;
         }

         log.trace("The name of {} is {}", vmMoId, name);

         try {
            VmStateInHms vmState = checkVmStateInHms(vmMoId);
            // Only VMs whose group replicates normally keep a pending change version; for any
            // other state the entry would otherwise carry over into a later attempt.
            if (!VmStateInHms.replicationEnabled.equals(vmState)) {
               failedVmsLastConfigChanged.remove(vmMoId);
            }

            // Detached groups are skipped whether or not the VM still exists; the log line is only
            // written when it does.
            if (vmState == VmStateInHms.replicationGroupDetachedFromSourceVms) {
               if(isPresentInVc) {
                  log.debug(
                        "Skipping updates for VM " + vmMoId +
                              " - the replication group is detached from its source VMs.");
               }

               result.complete(null);
               return;
            } else if (vmState == VmStateInHms.recovered) {
               if(isPresentInVc) {
                  log.debug(
                     "Skipping updates for VM " + vmMoId +
                        " it is disabled for replication in VRMS as its group is in recovered state.");
                  result.complete(null);
                  return;
               }
            }

            // A null group means no HMS group owns this VM, so there is no group lock to take and
            // the work is submitted straight to the executor.
            final PrimaryGroupEntity group = findGroupEntityWrapper(vmMoId);
            final boolean finalIsPresentInVc = isPresentInVc;
            if (group == null) {
               executor.execute(() -> {
                  try {
                     final VmStateChanges vmStateChanges = new VmStateChanges();

                     // Nothing is read from vCenter for a VM that is gone; vmStateChanges then has
                     // no vCenter spec and processVm only logs the VM as OK.
                     if (finalIsPresentInVc) {
                        updateRenamedHbrServersInDB(vmMoId, name, getHbrServerEntities());

                        // A null spec means vCenter has no replication configured for the VM,
                        // which makes processVm do nothing on this path.
                        final ReplicationConfigSpec replicationConfigSpec =
                           serverRegistry.getAdminVcGateway().getVmReplicationConfigSpec(vmMoRef);
                        vmStateChanges.setVcReplInfo(replicationConfigSpec);

                        // A dormant replication whose id matches a secondary group's dormant
                        // replication id marks the VM as part of an optimized reprotect. processVm
                        // then leaves it configured, provided the recovered VM MoID is unset or
                        // equals this VM.
                        if (replicationConfigSpec != null
                              && ConfigHelper.isDormantReplication(replicationConfigSpec)) {
                           final String vmReplicationId = replicationConfigSpec.getVmReplicationId();

                           final SecondaryVirtualMachineEntity secondaryVm =
                              findSecVmByGroupDormantReplicationId(vmReplicationId);

                           if (secondaryVm != null) {
                              vmStateChanges.setRecoveredHmsGroupPresentForVm(true);

                              final String recoveredVmMoId = secondaryVm.getRecoveredVmMoId();

                              vmStateChanges.setRecoveredVmMoIdMatchVmMoId(
                                 recoveredVmMoId == null || recoveredVmMoId.equals(vmMoId));
                           }
                        }
                     }

                     // isConfiguredInHms is false here, so processVm either disables the vCenter
                     // replication or does nothing; the settings and ignoreGroupState arguments
                     // play no part in those branches.
                     processVm(
                        vmMoRef, false,
                        finalIsPresentInVc,
                        vmStateChanges.getVcReplInfo() != null,
                        vmStateChanges, null,
                        false);

                     result.complete(null);
                  } catch (Throwable t) {
                     result.completeExceptionally(t);
                  }
               });

               return;
            }

            // Runs the locked work through locksManager keyed by the group MoID; the first
            // argument is a caller description string.
            CompletableFuture<Void> lockedResult = locksManager.asyncExecuteLocked(
                  "VmWaitingListConsumerJobImpl.processVmAsyncInternal",
                  group.getMoValue(),
                  () -> {

                     // The baseline is the version stored by an earlier failed attempt, or else
                     // the current version read just before processing; a VM no longer in vCenter
                     // has no baseline.
                     String beforeVersion = failedVmsLastConfigChanged.get(vmMoId);
                     if (beforeVersion == null && finalIsPresentInVc) {
                        beforeVersion = vmInVc.getConfig().getChangeVersion();
                     }

                     TaskInfo taskInfo = doProcessLocked(
                        vmMoId, finalIgnoreGroupState, getHbrServerEntities(), null);

                     // Example: the baseline is version A, the task fails and vCenter now reports
                     // B. B differs from A, so B is stored and the exception makes
                     // processVmAsyncWithRetry requeue the VM. If the next attempt also fails
                     // while vCenter still reports B, the versions match, no retry is requested
                     // and the entry is removed below.
                     if (taskInfo != null && TaskInfo.State.error.equals(taskInfo.getState())) {
                        String lastVersion = vmInVc.getConfig().getChangeVersion();
                        if (!lastVersion.equals(failedVmsLastConfigChanged.getOrDefault(vmMoId, beforeVersion))) {
                           // config changed during processing, it must be retried
                           failedVmsLastConfigChanged.put(vmMoId, lastVersion);
                           throw new VmConfigurationReplicationException(
                              vmMoId + " config is not latest.", taskInfo.getError());
                        }
                     }

                     // Reached on success, on any task state other than error, and when a failure
                     // happened without a version change; each of these ends the retry chain for
                     // this VM.
                     failedVmsLastConfigChanged.remove(vmMoId);
                     return null;
                  },
               executor);

            // Completes result with the locked work's outcome, including a
            // VmConfigurationReplicationException thrown inside it.
            CompletableFutureUtil.bind(lockedResult, result);
        } catch (Throwable t) {
            // Covers synchronous failures such as the database lookups above, so result is still
            // completed when one of them throws.
            result.completeExceptionally(t);
        }
      });
   }

   /**
    * Chooses one action from where replication is configured. If the VM is configured in HMS but
    * gone from vCenter, the group is unconfigured. If it is configured only in vCenter,
    * replication is disabled there unless it is a matching dormant reprotect. If it is configured
    * only in HMS, the group gets a missing-configuration error and an event is posted. If it is
    * configured in both and changes were detected, they are pushed. Only the reconfigure paths
    * return a TaskInfo; every other path returns null.
    */
   private TaskInfo processVm(ManagedObjectReference morVm, boolean isConfiguredInHms, boolean isPresentInVc, boolean isConfiguredInVc,
         VmStateChanges vmStateChanges, Group.Settings suppliedSettings, boolean ignoreGroupState) throws Exception {
      TaskInfo taskInfo = null;
      if (isConfiguredInHms && !isPresentInVc) {
         log.trace("Unconfiguring replication of VM " + morVm + " ...");
         disableReplicationInHms(morVm);
      } else if (!isConfiguredInHms && isConfiguredInVc) {
         assert vmStateChanges != null;
         final ReplicationConfigSpec vcReplicationConfigSpec = vmStateChanges.getVcReplInfo();
         assert vcReplicationConfigSpec != null;
         final String vmReplicationId = vcReplicationConfigSpec.getVmReplicationId();
         // An invalid replication id leaves the vCenter configuration untouched; only a valid id
         // is considered for disabling.
         if (IdGenerator.isReplicationIdValid(vmReplicationId)) {
            if (ConfigHelper.isDormantReplication(vcReplicationConfigSpec) &&
                vmStateChanges.isRecoveredHmsGroupPresentForVm() &&
                vmStateChanges.isRecoveredVmMoIdMatchVmMoId()) {
               log.trace("Dormant replication " + vmReplicationId
                          + " is configured for " + morVm + " as a part of optimized reprotect.");
            } else {
               log.trace("Disabling replication " + vmReplicationId + " for VM " + morVm + " ...");
               disableReplicationInVc(morVm);
            }
         }
      } else if (isConfiguredInHms && !isConfiguredInVc) {
         // The group error state set here makes later calcVmStateChanges passes skip disk and
         // hardware comparison until the state returns to ok or group state is ignored.
         log.trace("Posting VmMissingReplicationConfigurationEvent for VM " + morVm + " ...");
         setConfigurationStateOnPrimary(morVm.getValue(), Group.CommonInfo.ConfigurationState.error,
               FaultFactory.newMethodFault(
                  VmMissingReplicationConfiguration.class, "Virtual machine is not configured for replication", null));
         postVmMissingReplicationConfigurationEvent(morVm);
      } else if (isConfiguredInHms && isConfiguredInVc && requiresVmReconfiguration(vmStateChanges)) {
         final ReplicationConfigSpec vcReplicationConfigSpec = vmStateChanges.getVcReplInfo();

         // Disk device-key changes are pushed first and a failure there is only logged, so the
         // remaining changes still go out.
         if (!vmStateChanges.getDisksModified().isEmpty()) {
            PrimaryGroupImpl group = loadGroup(morVm.getValue());
            try {
               group.replicateVmDisksChange(vmStateChanges.getDisksModified(), true);
            } catch (Exception e) {
               log.error("Error while replicating VM disks changes", e);
            }
         }

         if (!vmStateChanges.getDisksAdded().isEmpty()) {
            log.trace("Handling VM " + morVm + ", because disks added " + vmStateChanges.getDisksAdded());
            VirtualMachine vmStub = (VirtualMachine) this.getLocalVcView().createStub(VirtualMachine.class, morVm);
            // Without auto-replication the added disks are not configured. The group goes to
            // configuration state error with NewDiskAddedFault, which makes later
            // calcVmStateChanges passes skip disk and hardware checks unless group state is
            // ignored.
            boolean autoReplicateNewDisks = isAutoReplicateNewDisks(morVm);
            if (!autoReplicateNewDisks) {
               stopReplicationForAddedDisk(vcReplicationConfigSpec, vmStub, vmStateChanges.getDisksAdded());
            } else {
               // ignoreGroupState is true for reconfigureVm calls and for retries after a version
               // change, so those proceed even while replication is running.
               if (!ignoreGroupState && !vcReplicationConfigSpec.isPaused()) {
                  // Auto reconfiguration needs paused replication; the VM is processed again later
                  String msg = "Replication not paused on auto reconfigure.";
                  log.warn(msg + " Re-schedule vm " + morVm + " processing.");
                  throw new VmConfigurationReplicationException(msg, null);
               }

               log.info("Reconfigure replication of VM " + morVm + " to enable for replication a newly added disk on the source VM because auto reconfigure flag is true.");

               // Added disks take precedence: removed disks and a settings change are carried in
               // the same reconfigure instead of a separate one.
               taskInfo = reconfigureReplication(morVm, vmStateChanges.getDisksAdded(), vmStateChanges.getDisksRemoved(),
                     vmStateChanges.getSourceVmDisks(), vmStateChanges.isReplicationSettingsChanged(), suppliedSettings);
            }
         } else if (!vmStateChanges.getDisksRemoved().isEmpty() || vmStateChanges.isReplicationSettingsChanged()) {
            // Reached only when no disks were added; the reconfigure then drops removed disks and
            // applies new settings.
            String msg = "Reconfiguring replication of VM " + morVm + ". Reason:";
            if (!vmStateChanges.getDisksRemoved().isEmpty()) {
               msg += "Disks with the following deviceKeys have been removed " + vmStateChanges.getDisksRemoved() + ".";
            }

            if(vmStateChanges.isReplicationSettingsChanged()){
               msg += "Replication settings have been changed.";
            }

            log.trace(msg);
            taskInfo = reconfigureReplication(morVm, null, vmStateChanges.getDisksRemoved(),
                  vmStateChanges.getSourceVmDisks(), vmStateChanges.isReplicationSettingsChanged(), suppliedSettings);
         }
         // Name and hardware changes are applied after any reconfigure, each through a freshly
         // loaded group, and they run even when the reconfigure task ended in error.
         if (vmStateChanges.getNewName() != null) {
            PrimaryGroupImpl group = loadGroup(morVm.getValue());
            group.replicateVmNameChange(morVm, vmStateChanges.getNewName());
         }
         if (vmStateChanges.getNewHwVersion() != null) {
            PrimaryGroupImpl group = loadGroup(morVm.getValue());
            group.replicateVmVirtualHardwareVersionChange(morVm, vmStateChanges.getNewHwVersion());
         }
         if (vmStateChanges.getNewCpuCount() != null) {
            PrimaryGroupImpl group = loadGroup(morVm.getValue());
            group.replicateVmCpuCountChange(morVm, vmStateChanges.getNewCpuCount());
         }
         if (vmStateChanges.getNewCoresPerSocketCount() != null) {
            PrimaryGroupImpl group = loadGroup(morVm.getValue());
            group.replicateVmCoresPerSocketChange(morVm, vmStateChanges.getNewCoresPerSocketCount());
         }
         if (vmStateChanges.getNewMemoryMb() != null) {
            PrimaryGroupImpl group = loadGroup(morVm.getValue());
            group.replicateVmMemoryChange(morVm, vmStateChanges.getNewMemoryMb());
         }
         if (vmStateChanges.getNewNicMacs() != null) {
            PrimaryGroupImpl group = loadGroup(morVm.getValue());
            group.replicateVmNicMacsChange(morVm, vmStateChanges.getNewNicMacs());
         }
      } else {
         log.trace("VM " + morVm.getValue() + " is OK");
      }

      return taskInfo;
   }

   /**
    * True when calcVmStateChanges recorded any difference; disk additions, removals and key
    * changes all count through the single diskChanged flag.
    */
   private boolean requiresVmReconfiguration(VmStateChanges vmChanges) {
      if( !vmChanges.isDiskChanged() && !vmChanges.isReplicationSettingsChanged()
         && vmChanges.getNewName() == null
         && vmChanges.getNewHwVersion() == null
         && vmChanges.getNewCpuCount() == null
         && vmChanges.getNewCoresPerSocketCount() == null
         && vmChanges.getNewMemoryMb() == null
         && vmChanges.getNewNicMacs() == null)
         return false;
      else
         return true;
   }

   /**
    * processVmAsyncInternal treats a null result as a VM that no HMS group owns.
    */
   @Transactional(readOnly = true)
   PrimaryGroupEntity findGroupEntityWrapper(String vmMoId) {
      return primaryVirtualMachineRepository.findGroupEntityFor(vmMoId);
   }

   @Transactional(readOnly = true)
   private SecondaryVirtualMachineEntity findSecVmByGroupDormantReplicationId(String dormantReplicationId) {
      final SecondaryGroupEntity secondaryGroup =
         secondaryGroupRepository.findByDormantReplicationId(dormantReplicationId);

      return secondaryGroup != null
         ? secondaryGroup.getSecondaryVirtualMachines().get(0)
         : null;
   }

   /**
    * Result of checkVmStateInHms; only replicationEnabled lets a present VM be processed normally,
    * and the other states lead to skipping or unconfiguring.
    */
   enum VmStateInHms {
      notConfigured,

      replicationEnabled,

      recovered, // group in recovered state

      replicationGroupDetachedFromSourceVms;
   }

   @Transactional(readOnly = true)
   VmStateInHms checkVmStateInHms(String vcVmMoId) {
      final PrimaryVirtualMachineEntity vmInHms = primaryVirtualMachineRepository.findVmByVcMoId(vcVmMoId);

      if (vmInHms == null) {
         return VmStateInHms.notConfigured;
      }

      if (vmInHms.getGroupEntity().isDetachedFromSourceVms()) {
         return VmStateInHms.replicationGroupDetachedFromSourceVms;
      }

      if (Group.Status.recovered.equals(vmInHms.getGroupEntity().getGroupStatus())) {
         return VmStateInHms.recovered;
      }

      return VmStateInHms.replicationEnabled;
   }

   /**
    * Mutable accumulator for one attempt, passed from doProcessLocked through calcVmStateChanges
    * to processVm. The disk sets are final and filled in place by calculateDiskDifferences. Each
    * hardware field stays null when unchanged, and a null vcReplInfo means vCenter has no
    * replication configured.
    */
   static class VmStateChanges {
      private VmStateChanges() {}

      private boolean diskChanged = false;
      private boolean replicationSettingsChanged = false;

      private final Set<VirtualDisk> disksAdded = new HashSet<>();
      private final Set<DiskInfo> disksRemoved = new HashSet<>();
      private final Set<UpdatedDisk> disksModified = new HashSet<>();

      /**
       * All disks currently on the source VM, later used to choose the disk type for auto-added
       * disks.
       */
      private final Set<VirtualDisk> sourceVmDisks = new HashSet<>();

      private String newName;
      private String newHwVersion;
      private Integer newCpuCount;
      private Integer newCoresPerSocketCount;
      private Integer newMemoryMb;
      private List<String> newNicMacs;

      private ReplicationConfigSpec vcReplInfo = null;

      /**
       * Set only on the unowned-VM path in processVmAsyncInternal; both default to false, which
       * makes processVm disable a dormant replication.
       */
      private boolean recoveredHmsGroupPresentForVm;
      private boolean recoveredVmMoIdMatchVmMoId;

      public boolean isDiskChanged() {
         return diskChanged;
      }

      public void setDiskChanged(boolean diskChanged) {
         this.diskChanged = diskChanged;
      }

      public boolean isReplicationSettingsChanged() {
         return replicationSettingsChanged;
      }

      public void setReplicationSettingsChanged(boolean replicationSettingsChanged) {
         this.replicationSettingsChanged = replicationSettingsChanged;
      }

      public Set<VirtualDisk> getDisksAdded() {
         return disksAdded;
      }

      public Set<DiskInfo> getDisksRemoved() {
         return disksRemoved;
      }

      public Set<UpdatedDisk> getDisksModified() {
         return disksModified;
      }

      public Set<VirtualDisk> getSourceVmDisks() {
         return sourceVmDisks;
      }

      public String getNewName() {
         return newName;
      }

      public void setNewName(String newName) {
         this.newName = newName;
      }

      public String getNewHwVersion() {
         return newHwVersion;
      }

      public void setNewHwVersion(String newHwVersion) {
         this.newHwVersion = newHwVersion;
      }

      public Integer getNewCpuCount() {
         return newCpuCount;
      }

      public void setNewCpuCount(Integer newCpuCount) {
         this.newCpuCount = newCpuCount;
      }

      public Integer getNewCoresPerSocketCount() {
         return newCoresPerSocketCount;
      }

      public void setNewCoresPerSocketCount(Integer newCoresPerSocketCount) {
         this.newCoresPerSocketCount = newCoresPerSocketCount;
      }

      public Integer getNewMemoryMb() {
         return newMemoryMb;
      }

      public void setNewMemoryMb(Integer newMemoryMb) {
         this.newMemoryMb = newMemoryMb;
      }

      public List<String> getNewNicMacs() {
         return newNicMacs;
      }

      public void setNewNicMacs(List<String> newNicMacs) {
         this.newNicMacs = newNicMacs;
      }

      public ReplicationConfigSpec getVcReplInfo() {
         return vcReplInfo;
      }

      public void setVcReplInfo(ReplicationConfigSpec vcReplInfo) {
         this.vcReplInfo = vcReplInfo;
      }

      public boolean isRecoveredHmsGroupPresentForVm() {
         return recoveredHmsGroupPresentForVm;
      }

      public void setRecoveredHmsGroupPresentForVm(boolean recoveredHmsGroupPresentForVm) {
         this.recoveredHmsGroupPresentForVm = recoveredHmsGroupPresentForVm;
      }

      public boolean isRecoveredVmMoIdMatchVmMoId() {
         return recoveredVmMoIdMatchVmMoId;
      }

      public void setRecoveredVmMoIdMatchVmMoId(boolean recoveredVmMoIdMatchVmMoId) {
         this.recoveredVmMoIdMatchVmMoId = recoveredVmMoIdMatchVmMoId;
      }
   }

   /**
    * Fills vmStateChanges by comparing vCenter with the HMS records, assuming the VM is configured
    * on both sides so the entity and vcReplInfo are non-null. Returns false only when the group's
    * configuration state is not ok and ignoreGroupState is false, which makes doProcessLocked stop
    * before processVm; the settings flag is stored either way.
    */
   @Transactional(readOnly = true)
   boolean calcVmStateChanges(String vcVmMoId, VmStateChanges vmStateChanges,
         boolean ignoreGroupState) throws HmsException {
      PrimaryVirtualMachineEntity vmInHms = primaryVirtualMachineRepository.findVmByVcMoId(vcVmMoId);
      PrimaryGroupEntity groupEntity = vmInHms.getGroupEntity();

      // Compare the replication settings reported by VC with the group settings in HMS.
      boolean replicationSettingsChanged = false;
      ReplicationConfigSpec vcReplInfo = vmStateChanges.getVcReplInfo();
      // Any exception in these comparisons is logged, and the differences found before it are
      // still recorded below.
      try {
         if (groupEntity.isQuiesceGuestEnabled() != vcReplInfo.isQuiesceGuestEnabled()) {
            log.debug("VM[" + vcVmMoId + "] state change: " + "isQuiesceGuestEnabled" + " -> " + vcReplInfo.isQuiesceGuestEnabled());
            replicationSettingsChanged = true;
         }

         // A null compression flag from vCenter is not compared, so it never counts as a change.
         if (vcReplInfo.getNetCompressionEnabled() != null && groupEntity.isNetworkCompressionEnabled() != vcReplInfo.getNetCompressionEnabled()) {
            log.debug("VM[" + vcVmMoId + "] state change: " + "netCompressionEnabled" + " -> " + vcReplInfo.getNetCompressionEnabled());
            replicationSettingsChanged = true;
         }

         if (groupEntity.getRpo() != vcReplInfo.getRpo()) {
            log.debug("VM[" + vcVmMoId + "] state change: " + "rpo" + " -> " + vcReplInfo.getRpo());
            replicationSettingsChanged = true;
         }

         // LWD Traffic Encryption enabled.
         if (!Objects.equals(groupEntity.getLwdEncryption(), vcReplInfo.getNetEncryptionEnabled())
               && !groupEntity.isScaleOut() || groupEntity.isScaleOut() && !Boolean.TRUE.equals(vcReplInfo.getNetEncryptionEnabled())) {
            log.debug("VM[" + vcVmMoId + "] state change: " + "netEncryptionEnabled" + " -> " + vcReplInfo.getNetEncryptionEnabled());
            replicationSettingsChanged = true;
         }
         // Expected vCenter destination. It is replaced by the loopback address when traffic goes
         // through encryption or scale-out, and in that case the real server address must instead
         // appear as the encryption destination.
         String destinationInHms = groupEntity.getHbrServerInfoEntity().getResolvedReplicationTrafficAddress();

         if (groupEntity.getLwdEncryption() ||  groupEntity.isScaleOut()) {
            destinationInHms = "127.0.0.1";
            if (!groupEntity.getHbrServerInfoEntity().getResolvedReplicationTrafficAddress().equals(vcReplInfo.getEncryptionDestination())) {
               log.debug("VM[" + vcVmMoId + "] state change:" + " encryptionDestination" + " -> " + vcReplInfo.getEncryptionDestination());
               replicationSettingsChanged = true;
            }

            // With lwdEncryption the HBR server's own thumbprint is expected; a scale-out group
            // without it expects a fixed thumbprint constant. Either is converted from hex to
            // base64 before comparing with vCenter's value.
            String thumbprint = groupEntity.getLwdEncryption() ? groupEntity.getHbrServerInfoEntity().getThumbprint() : "E3B0C44298FC1C149AFBF4C8996FB92427AE41E4649B934CA495991B7852B855";
            if (thumbprint != null) {
               thumbprint = SslUtil.hex2base64Safe(thumbprint);
            }

            if (!Objects.equals(thumbprint, vcReplInfo.getRemoteCertificateThumbprint())) {
               log.debug("VM[" + vcVmMoId + "] state change:" + " remoteCertificateThumbprint" + " -> " + vcReplInfo.getRemoteCertificateThumbprint());
               replicationSettingsChanged = true;
            }
         }

         // Plain groups compare against the resolved server address; encrypted and scale-out
         // groups compare against the loopback address set above.
         if (!destinationInHms.equals(vcReplInfo.getDestination())) {
            log.debug("VM[" + vcVmMoId + "] state change: " + "destination" + " -> " + vcReplInfo.getDestination());
            replicationSettingsChanged = true;
         }
      } catch(Exception e) {
         log.warn("Failed to calculate VM[" + vcVmMoId + "] state changes", e);
      }
      vmStateChanges.setReplicationSettingsChanged(replicationSettingsChanged);

      Group.CommonInfo.ConfigurationState groupConfigurationState = getConfigurationStateOnPrimary(vcVmMoId);

      // ignoreGroupState lets retries and reconfigureVm calls look past an error state, such as
      // the one set for an added disk.
      if (ignoreGroupState || Group.CommonInfo.ConfigurationState.ok.equals(groupConfigurationState)) {
         ManagedObjectReference vmRef = new MoRef(VirtualMachine.class, vcVmMoId);

         // Check VM disks
         Set<VmDisksState> diskState = calculateDiskDifferences(vmInHms, vmRef, vmStateChanges.getVcReplInfo(),
                 vmStateChanges.getDisksAdded(), vmStateChanges.getDisksRemoved(),
                 vmStateChanges.getDisksModified(), vmStateChanges.getSourceVmDisks());

         final boolean diskChanged = !diskState.isEmpty();
         vmStateChanges.setDiskChanged(diskChanged);

         if (diskChanged) {
            log.debug("Detected disk change in VM " + vcVmMoId);
         }

         // Check VM config
         ConfigInfo vmConfig = ConfigHelper.DiskUtils.getVmConfigInfo(vmRef,
               serverRegistry.getLocalVcAdminView());

         VirtualMachineEntity changedVmEntity = null;
         // Linear search for this VM's entity, since a group entity may hold several VMs.
         for (final VirtualMachineEntity vmEntity : groupEntity.getVirtualMachines()) {
            if (vcVmMoId.equals(vmEntity.getVcVmMoId())) {
               changedVmEntity = vmEntity;
               break;
            }
         }

         // Returning true keeps the settings and disk differences already found; only the name and
         // hardware comparisons are skipped.
         if (changedVmEntity == null) {
            log.warn("Can't find changed VM '" + vcVmMoId + "' in replication '" + groupEntity.getMoValue() + "'");

            return true;
         }

         String dbVmName = changedVmEntity.getName();
         String vcVmName = vmConfig.getName();
         boolean nameChanged = !StringUtil.equalStrings(vcVmName, dbVmName);
         if (nameChanged) {
            vmStateChanges.setNewName(vcVmName);
            log.debug("Detected name change in VM " + vcVmName);
         }

         String dbHwVersion = changedVmEntity.getVirtualHardwareVersion();
         String vcHwVersion = vmConfig.getVersion();
         boolean hwVersionChanged = !StringUtil.equalStrings(vcHwVersion, dbHwVersion);
         if (hwVersionChanged) {
            vmStateChanges.setNewHwVersion(vcHwVersion);
            log.debug("Detected hardware version change in VM " + vcVmMoId);
         }

         // A null database value counts as a change, so CPU, core and memory values that were
         // never stored get recorded from vCenter.
         Integer dbNumCpu = changedVmEntity.getNumCpu();
         int numCpu = vmConfig.getHardware().getNumCPU();
         Integer cpusChanged = vmIntegerStateChange(dbNumCpu, numCpu);
         vmStateChanges.setNewCpuCount(cpusChanged);
         if (cpusChanged != null) {
            log.debug("Detected number of CPUs change in VM " + vcVmMoId);
         }

         Integer dbNumCores = changedVmEntity.getNumCoresPerSocket();
         int numCores = vmConfig.getHardware().getNumCoresPerSocket();
         Integer coresChanged = vmIntegerStateChange(dbNumCores, numCores);
         vmStateChanges.setNewCoresPerSocketCount(coresChanged);
         if (coresChanged != null) {
            log.debug("Detected number of CPU cores per socket change in VM " + vcVmMoId);
         }

         Integer dbMemory = changedVmEntity.getMemoryMB();
         int memory = vmConfig.getHardware().getMemoryMB();
         Integer memoryChanged = vmIntegerStateChange(dbMemory, memory);
         vmStateChanges.setNewMemoryMb(memoryChanged);
         if (memoryChanged != null) {
            log.debug("Detected memory change in VM " + vcVmMoId);
         }

         List<String> dbNicMacs = changedVmEntity.getMacs();
         List<String> nicMacs = ConfigHelper.getVmNicMacs(vmConfig);
         // Lists of different length count as changed outright; equal-length lists are compared
         // position by position, so reordered MACs also count. Example: stored [A, B] and vCenter
         // [B, A] differ at index 0.
         if (dbNicMacs.size() != nicMacs.size()) {
            log.debug("Detected NIC count change in VM " + vcVmMoId);
            vmStateChanges.setNewNicMacs(nicMacs);
         } else{
            boolean changedMacs = false;

            // The sizes are equal here, so the iterator cannot run out before nicMacs does.
            Iterator<String> itDbNicMacs = dbNicMacs.iterator();
            for (String nicMac : nicMacs) {
               String dbNicMac = itDbNicMacs.next();
               if(!StringUtil.equalStrings(nicMac, dbNicMac)){
                  changedMacs = true;
                  break;
               }
            }

            if (changedMacs) {
               log.debug("Detected NIC MAC change in VM " + vcVmMoId);
               vmStateChanges.setNewNicMacs(nicMacs);
            }
         }

         return true;
      } else {
         log.debug("Skipping group in configuration state: " + groupConfigurationState);
         return false;
      }
   }

   // Returns the VC value when the DB value is missing or differs from it, otherwise null
   Integer vmIntegerStateChange(Integer toCheck, int original) {
      if (toCheck == null) {
         return original;
      }

      // toCheck is unboxed here, so the values compare numerically. Examples: (null, 4) gives 4,
      // (2, 4) gives 4, (4, 4) gives null.
      if (toCheck != original) {
         return original;
      }

      return null;
   }

   /**
    * Public entry for a reconfigure with caller-supplied settings. Group state is ignored, and
    * since no HBR server list is passed, the HBR server rename check is skipped. It calls
    * doProcessLocked directly; the group lock is taken only on the queue path in
    * processVmAsyncInternal.
    */
   public TaskInfo reconfigureVm(String vmMoId, Group.Settings suppliedSettings) throws Exception {
      return doProcessLocked(vmMoId, true, null, suppliedSettings);
   }

   /**
    * Synchronous counterpart of the classification in processVmAsyncInternal. It reads the VM name
    * with a blocking call and maps the HMS state to isConfiguredInHms or an early null return. It
    * then reads the vCenter replication spec, computes changes when both sides are configured, and
    * returns processVm's TaskInfo.
    */
   private TaskInfo doProcessLocked(String vmMoId, boolean ignoreGroupState,
                             List<HbrServerEntity> hbrServerEntities, Group.Settings suppliedSettings) throws Exception {
      ManagedObjectReference vmMoRef = new MoRef(VirtualMachine.class, vmMoId);
      VirtualMachine vmInVc = createStubForLocalVcVm(vmMoRef);
      String vmName = null;

      boolean isPresentInVc;
      try {
         // A blocking read; ManagedObjectNotFound is the only failure treated as absence, and
         // other faults propagate to the caller.
         vmName = vmInVc.getName();
         isPresentInVc = true;

         log.trace("The name of {} is {}", vmMoId, vmName);
      } catch (ManagedObjectNotFound e) {
         isPresentInVc = false;
      }

      boolean isConfiguredInHms;

      VmStateInHms vmState = checkVmStateInHms(vmMoId);

      switch (vmState) {
         case notConfigured:
            isConfiguredInHms = false;
            break;

         case replicationEnabled:
            isConfiguredInHms = true;
            break;

         case recovered:
            if(isPresentInVc) {
               log.debug(
                      "Skipping updates for VM " + vmMoId +
                              " it is disabled for replication in VRMS as its group is in recovered state.");
               return null;
            } else {
               isConfiguredInHms = true;
               break;
            }

         case replicationGroupDetachedFromSourceVms:
            if(isPresentInVc) {
               log.debug(
                     "Skipping updates for VM " + vmMoId +
                           " - the replication group is detached from its source VMs.");
            }

            return null;

         default:
            log.error(
                  "Skipping updates for VM " + vmMoId + " - illegal configuration state in HMS: " + vmState);

            return null;
      }

      boolean isConfiguredInVc = false;
      final VmStateChanges vmStateChanges = new VmStateChanges();

      if (isPresentInVc) {
         // Skipped when hbrServerEntities is null, which is the reconfigureVm case.
         updateRenamedHbrServersInDB(vmMoId, vmName, hbrServerEntities);

         try {

            vmStateChanges.setVcReplInfo(serverRegistry.getAdminVcGateway()
               .getVmReplicationConfigSpec(vmMoRef));
         } catch (Exception ex) {
            // Wrapped as VmConfigurationReplicationException so that a failed spec read makes
            // processVmAsyncWithRetry requeue the VM on the queue path.
            throw new VmConfigurationReplicationException(ex.getMessage(), ex);
         }

         isConfiguredInVc = vmStateChanges.getVcReplInfo() != null;

         log.debug("Replication configured in: VC: {} , HMS: {}", isConfiguredInVc, isConfiguredInHms);

         // Changes are computed only when both sides are configured; the other combinations are
         // decided in processVm from the flags alone.
         if (isConfiguredInVc && isConfiguredInHms) {
            boolean continueProcessing = calcVmStateChanges(vmMoId, vmStateChanges, ignoreGroupState);

            if (!continueProcessing) {
               return null;
            }
         }
      }

      return processVm(vmMoRef, isConfiguredInHms, isPresentInVc, isConfiguredInVc,
              vmStateChanges, suppliedSettings, ignoreGroupState);
   }

   @Transactional(readOnly = true)
   List<HbrServerEntity> getHbrServerEntities() {
      // Unmodifiable snapshot of all HBR servers, read in its own read-only transaction once per
      // attempt.
      return Collections.unmodifiableList(hbrServerRepository.list());
   }

   @Transactional
   void updateRenamedHbrServersInDB(String vmMoId, String vmName, List<HbrServerEntity> hbrServerEntities) {
      if (hbrServerEntities == null || vmName == null) {
         return;
      }

      HbrServerEntity hbrServerEntity = hbrServerEntities.stream()
            .filter(serverEntity -> vmMoId.equals(serverEntity.getVmMoId()))
            .findFirst()
            .orElse(null);

      if (hbrServerEntity != null && !StringUtil.equalStrings(vmName, hbrServerEntity.getHbrServerName())) {
         hbrServerEntity.setHbrServerName(vmName);
         hbrServerRepository.update(hbrServerEntity);
      }
   }

   @Transactional(readOnly = true)
   PrimaryVirtualMachineEntity findVmByMoidWrapper(ManagedObjectReference moref) {
      final PrimaryVirtualMachineEntity pvmEntity =
         primaryVirtualMachineRepository.findVmByVcMoId(moref.getValue());

      final PrimaryGroupEntity groupEntity = pvmEntity.getGroupEntity();

      // initialize lazy properties
      groupEntity.getMoValue();

      final List<? extends VirtualMachineEntity> virtualMachines = groupEntity.getVirtualMachines();
      groupEntity.getRetentionPolicyTiers().size();

      if (virtualMachines.size() > 0) {
         for (VirtualMachineEntity hmsVmEntity : virtualMachines) {
            hmsVmEntity.getSpec();
         }
      }

      return pvmEntity;
   }

   @Transactional(readOnly = true)
   Group.CommonInfo.ConfigurationState getConfigurationStateOnPrimary(String vcVmMoId){
      PrimaryVirtualMachineEntity vmEntity = primaryVirtualMachineRepository.findVmByVcMoId(vcVmMoId);

      if (vmEntity == null) {
         throw new EntityNotFoundException("The VM with MoID " + vcVmMoId + " was not found.");
      }

      PrimaryGroupEntity groupEntity = vmEntity.getGroupEntity();

      PrimaryGroupImpl primaryGroup = PrimaryGroupImpl.create(groupEntity.getMoValue(),
            groupEntity.getDestinationSite().getUuid());
      primaryGroup.load(primaryGroupRepository);

      return primaryGroup.getConfigurationState();
   }

   @Transactional(readOnly = true)
   GroupReference findGroupByVm(String vcVmMoId){
      PrimaryVirtualMachineEntity vmEntity = null;
      vmEntity = primaryVirtualMachineRepository.findVmByVcMoId(vcVmMoId);
      if (vmEntity == null) {
         throw new EntityNotFoundException("The VM with MoID " + vcVmMoId + " was not found.");
      }

      PrimaryGroupEntity groupEntity = vmEntity.getGroupEntity();
      return new GroupReference(groupEntity.getMoValue(), groupEntity.getDestinationSite().getUuid());
   }

   /**
    * Builds a new replication spec for the VM's group and runs the group's internal reconfigure,
    * waiting for the task to end. Every failure is logged and swallowed. The result is null when
    * the group cannot be loaded or a step throws before the task ends; otherwise it is the
    * finished TaskInfo.
    */
   private TaskInfo reconfigureReplication(ManagedObjectReference morVm, Collection<VirtualDisk> addedDisks,
      Set<DiskInfo> disksRemoved, Collection<VirtualDisk> sourceVmDisks, boolean isHbrServerChanged,
                                           Group.Settings suppliedSettings) {
      TaskInfo taskInfo = null;
      try {
         // find the VM entity and its replication group
         final PrimaryVirtualMachineEntity vmEntity;
         // Throws when HMS has no entity for the VM; the outer catch logs that and null is
         // returned.
         vmEntity = findVmByMoidWrapper(morVm);
         final PrimaryGroupEntity groupEntity = vmEntity.getGroupEntity();

         // check to see if the group is still there
         PrimaryGroupImpl prGroup = null;
         try {
            prGroup = (PrimaryGroupImpl) groupFactory.loadPrimaryGroup(groupEntity.getMoValue());
         } catch (Exception e1) {
            log.error("Could not instantiate primary group.", e1);
         }

         // A group that cannot be loaded skips the reconfigure entirely, and null is returned.
         if (prGroup != null) {
            Group.VcReplicationSpec newSpec = buildSpecForReconfiguration(morVm, groupEntity, addedDisks,
               disksRemoved, sourceVmDisks, suppliedSettings);

            // The caller passes its settings-changed flag here; the target HBR server is then
            // copied from the remote group's current settings.
            if (isHbrServerChanged) {
               Group remoteGroup = getRemoteGroup(prGroup);
               Group.Info info = remoteGroup.getInfo();

               newSpec.getSettings().setTargetHbrServer(info.getSettings().getTargetHbrServer());
            }

            Future<ManagedObjectReference> fTask = new SynchronousFuture<>();
            // The returned task is followed through waitForInternalTask rather than through fTask.
            final HmsTask reconfigureTask = prGroup.reconfigureInternal(newSpec, fTask, false, true);

            // Blocks the calling thread until the task reaches success, error or cancellation.
            taskInfo = waitForInternalTask(reconfigureTask);
            TaskInfo.State state = taskInfo.getState();
            String msg = "The task for reconfiguring VM " + morVm.getValue() + " due to removed disks ";
            if (state == TaskInfo.State.error) {
               Exception error = taskInfo.getError();
               log.error(msg + "failed.", error);
            } else if (taskInfo.isCancelled()) {
               log.info(msg + "was canceled.");
            } else if (state == TaskInfo.State.success) {
               log.debug(msg + "succeeded. Disks " + disksRemoved + " are no longer replicated.");
               postHandledVmDiskRemovedEvent(morVm, disksRemoved);
            }
         }
      } catch (Exception e) {
         log.error("Could not reconfigure VM replication: " + e.toString(), e);
      }
      return taskInfo;
   }

   /**
    * Posts HandledVmDiskRemoveEvent to the local vCenter, naming the VM as "name (moid)" and the
    * disks as a comma list. A failed name read only drops the name; any other failure goes to
    * Exceptions.logAsErrorAndThrow as a runtime fault.
    */
   private boolean postHandledVmDiskRemovedEvent(
           ManagedObjectReference morVm, Set<DiskInfo> disksRemoved) {
      boolean isPosted = false;
      String disks = "";
      String vmName = "";
      try {
         VirtualMachine vmInVc = (VirtualMachine) this.getLocalVcView().createStub(VirtualMachine.class, morVm);
         try {
            vmName = vmInVc.getName() + " ";
         } catch (Exception e) {
            // ignore it; the VM name is only used for the event text
         }
         // The MoID comes from the stub's own reference, so it is present even when the name read
         // failed.
         String vm = vmName + "(" + vmInVc._getRef().getValue() + ")";
         // Strips the set's brackets; example: a set printing [d1, d2] becomes "d1, d2".
         disks = disksRemoved.toString().replace("[", "");
         disks = disks.toString().replace("]", "");
         HandledVmDiskRemoveEvent event = new HandledVmDiskRemoveEvent(vm, disks);
         event.setManagedObject(morVm);
         EventPoster.getInstance().postEvent(this.getLocalVcView(), event);
         isPosted = true;
      } catch (Exception e) {
         Exceptions.logAsErrorAndThrow(
                log,
                "Failed to post event to VC to notify that HMS has reconfigured "
                        + "replication for VM " + vmName
                        + " due to removed disks " + disks + ".",
                FaultFactory.convertToRuntimeFault(e));
      }

      return isPosted;
   }

   /**
    * Polls the task every two seconds, reloading its persisted state each time, until it reports
    * success, error or cancellation. There is no timeout; an interrupt restores the thread's
    * interrupt status and returns the last polled, unfinished TaskInfo.
    */
   private TaskInfo waitForInternalTask(HmsTask hmsTask) {
      while (true) {
         hmsTask.load();
         final TaskInfo taskInfo = hmsTask.buildInfo();
         final TaskInfo.State state = taskInfo.getState();
         if (state == TaskInfo.State.success || state == TaskInfo.State.error
                 || taskInfo.isCancelled()) {
            return taskInfo;
         } else {
            try {
               Thread.sleep(TimeUnit.SECONDS.toMillis(2));
            } catch (InterruptedException ex) {
               // stop polling and keep the interrupt status for the caller
               Thread.currentThread().interrupt();
               return taskInfo;
            }
         }
      }
   }

   /**
    * Does not reconfigure: it puts the group into configuration state error with NewDiskAddedFault
    * and tells vCenter about the added disks. The return value is always true.
    */
   private boolean stopReplicationForAddedDisk(
      ReplicationConfigSpec replInfo, VirtualMachine vmInVc, Collection<VirtualDisk> addedDisks) {
      boolean isSuccessful = true;
      String errorMsg =
              "A new disk was added to a replicated virtual machine. Replication is going to be paused "
                 + "until the new disk gets configured for replication.";
      // The fault is stored on the group and pushed to the remote site through
      // setConfigurationStateOnPrimary, whose failures are only logged.
      setConfigurationStateOnPrimary(vmInVc._getRef().getValue(), Group.CommonInfo.ConfigurationState.error,
         FaultFactory.newMethodFault(
            NewDiskAddedFault.class, errorMsg, null));

      postHandledVmDiskAddEvent(vmInVc, new LinkedList<>(addedDisks));
      return isSuccessful;
   }

   /**
    * The event text lists each disk as its label plus device key; for example, two disks give
    * "Hard disk 2 (device ID:2001), Hard disk 3 (device ID:2002)". Only an HmsException from
    * building or posting is caught and passed to Exceptions.logAsErrorAndThrow.
    */
   private void postHandledVmDiskAddEvent(VirtualMachine vmInVc, Collection<VirtualDisk> addedDisks) {
      String disks = "";
      String vmName = "";
      try {
         vmName = vmInVc.getName() + " ";
      } catch (Exception e) {
         // ignore it; the VM name is only used for the event text
      }
      try {
         String vm = vmName + "(" + vmInVc._getRef().getValue() + ")";
         String separator = "";
         for (VirtualDisk disk : addedDisks) {
            disks += separator + disk.getDeviceInfo().getLabel() + " (device ID:" + disk.getKey() + ")";
            separator = ", ";
         }
         HandledVmDiskAddEvent event = new HandledVmDiskAddEvent(vm, disks);
         event.setManagedObject(vmInVc._getRef());
         EventPoster.getInstance().postEvent(this.getLocalVcView(), event);
      } catch (HmsException e) {
         Exceptions.logAsErrorAndThrow(
               log,
               "Failed to post event to VC to notify that HMS has paused "
                       + "VM " + vmName +" replication due to added disks " + disks + ".",
               FaultFactory.convertToRuntimeFault(e));
      }
   }

   /**
    * Records the state locally first, in a transaction that returns the group version. It then
    * pushes the state with that version to the remote group and applies the remote group's
    * returned status locally. A remote failure leaves only the local change; any failure at all is
    * logged, never thrown.
    */
   private void setConfigurationStateOnPrimary(String vmMoId, Group.CommonInfo.ConfigurationState state, HmsMethodFault fault) {
      try {
         GroupReference primaryGroupReference = findGroupByVm(vmMoId);

         PrimaryGroupImpl primaryGroup = PrimaryGroupImpl.create(primaryGroupReference.getGroupMoId(), primaryGroupReference.getRemoteSiteUuid());

         long primaryGroupVersion = primaryGroup.setConfigurationStateAndErrorTx(state, fault);

         VersionedGroupStatus remoteStatus = null;
         try {
            Group remoteGroup = getRemoteGroup(primaryGroup);
            Group.VersionedStatus remoteStatusInfo = remoteGroup.remoteSetConfigurationState(
                  new Group.VersionedConfigurationState(state.name(), primaryGroupVersion), fault);
            remoteStatus = new VersionedGroupStatus(remoteStatusInfo);
         } catch (Exception e) {
            log.warn("Unable to set the state (" + state + ") on the remote site for group: " +
                  primaryGroup._getRef().getValue());
         }
         // Only a successful remote call feeds its status back into the local group.
         if(remoteStatus != null) {
            primaryGroup.secondaryGroupStatusChanged(remoteStatus);
         }
      } catch (Exception e){
         log.warn("Unable to set configuration state: " + state
                       + ", for primary group: " + vmMoId, e);
      }
   }

   /**
    * Stub for this group's counterpart on the destination site's HMS server, addressed by the
    * remote form of the group reference.
    */
   private Group getRemoteGroup(PrimaryGroupImpl primaryGroup) throws Exception {
      HmsServer destinationHmsServer = serverRegistry.getHmsServer(primaryGroup.getDestinationSiteUuid());
      HmsServerView destinationHmsServerView = (HmsServerView) destinationHmsServer.getAdminView();

      return (Group) destinationHmsServerView.createStub(
            Group.class, GroupMoRef.toRemoteRef(primaryGroup._getRef()));
   }

   /**
    * The group's stored spec is reused and modified. Caller settings replace the group settings
    * wholesale; otherwise unsupported settings are dropped. The VM list always comes from
    * buildVirtualMachineList, and the disks are then sanitized for the remote site.
    */
   private Group.VcReplicationSpec buildSpecForReconfiguration(ManagedObjectReference morVm,
         PrimaryGroupEntity groupEntity, Collection<VirtualDisk> addedDisks,
         Collection<DiskInfo> removedDiskKeys, Collection<VirtualDisk> sourceVmDisks, Group.Settings suppliedSettings)
               throws HmsServerNotRegistered {

      List<com.vmware.vim.binding.hms.VirtualMachine.VcReplicationVmSpec> updatedVmList =
         buildVirtualMachineList(morVm, groupEntity, removedDiskKeys, addedDisks, sourceVmDisks);
      // Every group VM is added to the list, so it is empty only for a group without VMs.
      assert !updatedVmList.isEmpty();

      final ReplicationCapabilities remoteSiteCapabilities = getRemoteSiteCapabilities(groupEntity);

      final Group.VcReplicationSpec spec = groupEntity.getSpec();

      if (suppliedSettings != null) {
         spec.setSettings(suppliedSettings);
      } else { // drop the group settings the remote site does not support
         sanitizeGroupSettings(spec.getSettings(), remoteSiteCapabilities);
      }

      spec.setVms(updatedVmList.toArray(new com.vmware.vim.binding.hms.VirtualMachine.VcReplicationVmSpec[0]));

      // The following is executed for all - disks addition, disks removal, settings change
      sanitizeVmSpec(spec, remoteSiteCapabilities);

      return spec;
   }

   /**
    * Nulls the auto-replicate flag when the remote site lacks support for it; other settings pass
    * unchanged.
    */
   private void sanitizeGroupSettings(Group.Settings groupSettings, ReplicationCapabilities remoteSiteCapabilities) {
      if (groupSettings.getAutoReplicateNewDisks() != null && !remoteSiteCapabilities.isSupportsAutoReplicateNewDisks()) {
         log.info("Auto replicate new disks is not supported on the remote site. " +
            "Setting null in group spec settings.");
         groupSettings.setAutoReplicateNewDisks(null);
      }
   }

   /**
    * Applies to every VM and disk in the spec, not only to the VM being processed.
    */
   private void sanitizeVmSpec(Group.VcReplicationSpec vmSpec, ReplicationCapabilities remoteSiteCapabilities) {
      for (com.vmware.vim.binding.hms.VirtualMachine.VcReplicationVmSpec vm : vmSpec.getVms()) {
         // do not set "capacity" for disks which are already part of the turned on group
         for (Disk disk : vm.getDisks()) {
            disk.setCapacityInKb(null);
         }

         // if the remote site doesn't support dtc then rebuild the destination from datastore, path and file name only
         if (!remoteSiteCapabilities.capabilityValue(DsClusterTargetCapability.class)) {
            for (Disk disk : vm.getDisks()) {
               DatastorePath dest = disk.getDestination();
               disk.setDestination(new DatastorePath(dest.datastore, dest.path, dest.fileName));
            }
         }

         // if the remote site doesn't support optimized reprotect then set the contentId and disk id to null
         if (!remoteSiteCapabilities.isOptimizedReprotectSupported()) {
            for (Disk disk : vm.getDisks()) {
               disk.setContentId(null);
               disk.setReplicationDiskId(null);
            }
         }
      }
   }

   private ReplicationCapabilities getRemoteSiteCapabilities(PrimaryGroupEntity groupEntity) throws HmsServerNotRegistered {
      // Reads the remote site's capabilities through the site manager and converts them; an
      // unregistered site raises HmsServerNotRegistered.
      final RemoteSite remoteSite = siteManager.getRemoteSite(groupEntity.getDestinationSite().getUuid());
      final com.vmware.vim.binding.hms.ReplicationCapabilities vmodlCaps = remoteSite.getReplicationCapabilities();
      return vmodlCapsAdapter.adaptForeignCapabilities(vmodlCaps);
   }

   /**
    * Returns the spec of every VM in the group; only the VM being processed has its disks rebuilt,
    * and the others are passed as stored.
    */
   private List<com.vmware.vim.binding.hms.VirtualMachine.VcReplicationVmSpec> buildVirtualMachineList(ManagedObjectReference morVm,
         PrimaryGroupEntity groupEntity, Collection<DiskInfo> disksToRemove,
         Collection<VirtualDisk> disksToAdd, Collection<VirtualDisk> sourceVmDisks) {
      List<com.vmware.vim.binding.hms.VirtualMachine.VcReplicationVmSpec> modifiedVms =
         new LinkedList<com.vmware.vim.binding.hms.VirtualMachine.VcReplicationVmSpec>();
      List<? extends VirtualMachineEntity> virtualMachines = groupEntity.getVirtualMachines();
      for (VirtualMachineEntity hmsVmEntity : virtualMachines) {
         final com.vmware.vim.binding.hms.VirtualMachine.VcReplicationVmSpec hmsVm =
                 hmsVmEntity.getSpec();
         final Collection<Disk> modifiedDisks = new HashSet<>();

         if (hmsVmEntity.getVcVmMoId().equals(morVm.getValue())) { // TODO: What about a group with multiple VMs?
            List<DiskEntity> disks = hmsVmEntity.getDisks();
            for (DiskEntity diskEntity : disks) {
               // Excluded disks are never copied into the disk list; they stay only in the
               // excluded lists handled below.
               if (!diskEntity.isExcluded()) {
                  Disk disk = diskEntity.getDisk();
                  // Membership uses DiskInfo equality, the same key calculateDiskDifferences used
                  // to build the removed set.
                  if (disksToRemove.contains(diskEntity.getDiskInfo())) {
                     log.info("Removing disk with name '" + diskEntity.getSourceDiskFileName() + "'"
                             + " from the replication configuration of VM "
                             + hmsVmEntity.getVcVmMoId());
                  } else {
                     modifiedDisks.add(disk);
                  }
               }
            }

            // Chosen from the kept disks before any new disk is added, so new disks do not
            // influence their own type.
            String virtualDiskType = getVirtualDiskType(groupEntity, modifiedDisks, sourceVmDisks);
            if (disksToAdd != null) {
               for (VirtualDisk vd : disksToAdd) {
                  // Each added disk is placed with the VM's configuration file location and
                  // storage profile and gets the type chosen above, which may be null.
                  Disk disk = ConfigHelper.createHmsDisk(
                          vd,
                          hmsVmEntity.getConfigFileLocation(),
                          hmsVmEntity.getStorageProfileId(),
                          virtualDiskType);
                  modifiedDisks.add(disk);
               }
            }

            hmsVm.setDisks(modifiedDisks.toArray(new Disk[modifiedDisks.size()]));

            // Removed disks may also be excluded ones, so their device keys are dropped from the
            // excluded lists. Example: excluded {2001, 2002} with removed key 2002 leaves excluded
            // {2001}, and only the ExcludedDiskSpec with key 2001 survives.
            Set<Integer> removedKeys = new HashSet<>(disksToRemove.size());
            for (DiskInfo diskInfo : disksToRemove) {
               removedKeys.add(diskInfo.getDeviceKey());
            }

            Collection<Integer> excludedDisks = new HashSet<>();
            for (Integer deviceId : hmsVm.excludedDisks) {
               if (!removedKeys.contains(deviceId)) {
                  excludedDisks.add(deviceId);
               }
            }

            hmsVm.setExcludedDiskSpecs(Arrays.stream(hmsVm.getExcludedDiskSpecs())
                  .filter(excludedDiskSpec -> excludedDisks.contains(excludedDiskSpec.getKey()))
                  .toArray(ExcludedDiskSpec[]::new));

            // The keys come from a HashSet, so their order may differ from the stored order.
            hmsVm.setExcludedDisks(ArrayUtils.toPrimitive(excludedDisks.toArray(new Integer[0])));
         }
         modifiedVms.add(hmsVm);
      }
      return modifiedVms;
   }

   private enum VmDisksState {
      DISKS_ADDED,
      DISKS_REMOVED,
      DISK_MODIFIED
   }

   /**
    * Compares the disks on the source VM with the disks HMS knows for the VM and fills the three
    * output sets, each cleared first; sourceVmDisks is appended to, not cleared. Returns one flag
    * per kind of change found, so an empty set means no disk change.
    */
   private Set<VmDisksState> calculateDiskDifferences(VirtualMachineEntity vmInHms, ManagedObjectReference vmRef,
      ReplicationConfigSpec hbrSpec, Set<VirtualDisk> disksAdded, Set<DiskInfo> disksRemoved, Set<UpdatedDisk> disksModified,
      Set<VirtualDisk> sourceVmDisks) throws HmsException {
      // Reads the disks from vCenter on every call; an unsupported disk type stops the calculation
      // with HmsException after marking the group.
      sourceVmDisks.addAll(getVmDiskDeviceKeys(vmRef, vmInHms.getName(), serverRegistry.getLocalVcAdminView(), log));
      final Map<DiskInfo, VirtualDisk> sourceVmInfoToDiskMap = new HashMap<>();
      for (VirtualDisk virtualDisk : sourceVmDisks) {
         // DiskInfo is the key used throughout the comparison; the map turns detected additions
         // back into VirtualDisk objects.
         sourceVmInfoToDiskMap.put(new DiskInfo(virtualDisk), virtualDisk);
      }

      final Set<DiskInfo> hmsExistingDisks = new HashSet<>();
      final List<DiskEntity> hmsDiskKeys = vmInHms.getDisks();
      for (DiskEntity diskEntity : hmsDiskKeys) {
         // Disks already marked as removed from the source are left out, so they are not reported
         // as removed again.
         if (!diskEntity.isRemovedFromSource()) {
            hmsExistingDisks.add(diskEntity.getDiskInfo());
         }
      }

      final Disk[] hmsIncludedDisks = vmInHms.getIncludedDisks();
      final int[] hmsExcludedDisks = vmInHms.getExcludedDisks();
      // The calculator receives the HMS and source disk sets, then the included and excluded
      // lists, and sorts disks into added, removed, removed-while-excluded and re-keyed.
      final HmsVmDifference.Calculator hmsVmDiffCalc = new HmsVmDifference.Calculator(hmsExistingDisks, sourceVmInfoToDiskMap.keySet());
      HmsVmDifference hmsVmDiff = hmsVmDiffCalc.calculateDifference(hmsIncludedDisks, hmsExcludedDisks, sourceVmInfoToDiskMap);

      disksAdded.clear();
      Set<VmDisksState> replicationState = new HashSet<>();
      if (!hmsVmDiff.getDisksAdded().isEmpty()) {
         replicationState.add(VmDisksState.DISKS_ADDED);
         String msg = "Detected new disks added to " + vmRef.getValue() + ". Disks are: ";
         String separator = "";
         for (DiskInfo diskInfo : hmsVmDiff.getDisksAdded().keySet()) {
            VirtualDisk virtualDisk = sourceVmInfoToDiskMap.get(diskInfo);
            disksAdded.add(virtualDisk);
            Description deviceInfo = virtualDisk.getDeviceInfo();
            msg += separator + "'" + deviceInfo.getLabel() + "' with id " + diskInfo;
            separator = ", ";
         }
         log.debug(msg);
      }

      disksRemoved.clear();
      // Removed excluded disks and removed replicated disks are reported together.
      Collection<DiskInfo> removedDisks = new ArrayList<>(hmsVmDiff.getExcludedDisksRemoved());
      removedDisks.addAll(hmsVmDiff.getDisksRemoved().keySet());

      if (!removedDisks.isEmpty()) {
         disksRemoved.addAll(removedDisks);
         replicationState.add(VmDisksState.DISKS_REMOVED);
         String msg = "Detected removed disks from " + vmRef.getValue() + ". Disk device keys are "
               + removedDisks;
         log.debug(msg);
      }

      disksModified.clear();
      if (!hmsVmDiff.getDisksWithChangedDeviceKey().isEmpty()) {
         replicationState.add(VmDisksState.DISK_MODIFIED);
         String msg = "Detected modified disks on " + vmRef.getValue() + ". Disks are " + disksModified;
         String separator = "";
         for (DiskInfo diskInfo : hmsVmDiff.getDisksWithChangedDeviceKey().keySet()) {
            // Each re-keyed disk is passed on with its new device key and its UUID.
            disksModified.add(new UpdatedDisk(diskInfo.getDeviceKey(), diskInfo.getUuid()));
            msg += separator + diskInfo;
            separator = ", ";
         }
         log.debug(msg);
      }

      return replicationState;
   }

   /**
    * Reads all virtual disks of the VM from vCenter. An unsupported disk type first sets the
    * group's configuration state to error with a VmUnsupportedDiskType fault naming the disk, then
    * raises HmsException. Any other failure is logged and wrapped in HmsException.
    */
   private Set<VirtualDisk> getVmDiskDeviceKeys(ManagedObjectReference vmRef, String vmName, VcServerView vcView, Logger log) throws HmsException {
      Set<VirtualDisk> disks = new HashSet<VirtualDisk>();

      try {
         Map<DiskIdent, VirtualDisk> diskMap = ConfigHelper.DiskUtils.getVirtualDisks(vmRef, vcView, log);
         disks.addAll(diskMap.values());
      } catch (UnsupportedDiskTypeException ue) {
         String errorMsg =
                 "Virtual machine '"
                         + vmName
                         + "' has an unsupported type of disk '"
                         + ue.getDiskType()
                         + "'. Remove the disk with device key '"
                         + ue.getDiskKey() + "' and try again.";
         VmUnsupportedDiskType fault =
                 new VmUnsupportedDiskType(
                         null, vmRef.getValue(), vmName,
                         ue.getDiskType().toString(), ue.getDiskKey());
         fault.setMessage(errorMsg);
         setConfigurationStateOnPrimary(vmRef.getValue(), Group.CommonInfo.ConfigurationState.error, fault);
         throw new HmsException(ue.getMessage());
      } catch (Exception e) {
         String message = "Failed to get VM disks device keys for VM " + vmName + ".";
         log.error(message, e);
         throw new HmsException(message, e);
      }

      return disks;
   }

   /**
    * Admin-view stub for a VM on the local vCenter; its name read tells both processing paths
    * whether the VM still exists.
    */
   private VirtualMachine createStubForLocalVcVm(ManagedObjectReference vmMoRef) throws ExecutionException, InterruptedException {
      VcServer vcServer = serverRegistry.getLocalVcServer();
      VcServerView vcView = (VcServerView) vcServer.getAdminView();
      return (VirtualMachine) vcView.createStub(VirtualMachine.class, vmMoRef);
   }

   /**
    * Starts HbrManager.disableReplication and blocks until the vCenter task ends. A failure to
    * start becomes ExecutionException, and a task ending in error is only logged. On success
    * VmReplicationConfigurationRemovedEvent is posted, and a failure to post is ignored.
    */
   private void disableReplicationInVc(ManagedObjectReference morVm)
         throws NotInitializedException, InterruptedException, ExecutionException {
      VcServer vcServer = serverRegistry.getLocalVcServer();
      VcServerView vcView = (VcServerView) vcServer.getAdminView();
      HbrManager hbrManager = vcView.getHbrManager();

      ManagedObjectReference taskRef;
      try {
         taskRef = hbrManager.disableReplication(morVm);
      } catch (Exception e) {
         log.warn("disableReplication error + " + e.getMessage(), e);
         throw new ExecutionException("Disable Replication Error: " + e.getMessage(), e);
      }

      TaskInfo taskInfo = VcTaskMonitor.waitForCompletingTaskInfo(
            vcView, taskRef, "Disable replication for vm " + morVm);

      if (taskInfo.getState() == TaskInfo.State.error) {
         log.error("Cannot stop replication of VM {}", morVm.getValue(), taskInfo.getError());
      } else {
         HmsEvent event = new VmReplicationConfigurationRemovedEvent();
         event.setManagedObject(morVm);
         try {
            EventPoster.getInstance().postEvent(vcView, event);
         } catch (HmsException ex) {
            log.warn("Posting vm clean up event for VM " + morVm.getValue() + " failed.", ex);
            // ignore...
         }
         log.info("VM " + morVm.getValue() + " successfully cleaned up in VC");
      }
   }

   private void disableReplicationInHms(ManagedObjectReference moRef) throws InterruptedException, ExecutionException, InvalidState {
      // Unconfigures the whole group that owns the VM, using the group built by loadGroup.
      PrimaryGroupImpl group = loadGroup(moRef.getValue());
      group.unconfigureSync(false, true, false, false, false);
   }

   /**
    * The event is sent only on a best-effort basis: each failure to reach vCenter or to post is
    * logged and not thrown.
    */
   private void postVmMissingReplicationConfigurationEvent(ManagedObjectReference morVm) {
      HmsEvent event = new VmMissingReplicationConfigurationEvent();
      String moId = morVm.getValue();
      event.setManagedObject(morVm);
      try {
         VcServer vcServer = serverRegistry.getLocalVcServer();
         VcServerView vcView = (VcServerView) vcServer.getAdminView();
         EventPoster.getInstance().postEvent(vcView, event);
      } catch (ExecutionException ex) {
         log.error("Posting vm missing configuration event for VM " + moId + " failed.", ex);
      } catch (InterruptedException ex) {
         log.error("Posting vm missing configuration event for VM " + moId + " failed.", ex);
      } catch (HmsException ex) {
         log.error("Posting vm missing configuration event for VM " + moId + " failed.", ex);
      }
   }

   /**
    * Any failure reaching the local vCenter becomes an HMS runtime fault, so callers see an
    * unchecked exception.
    */
   protected VcServerView getLocalVcView() {
      VcServerView vcView = null;
      try {
         final VcServer vcServer = serverRegistry.getLocalVcServer();
         vcView = (VcServerView) vcServer.getAdminView();
      } catch (Exception e) {
         throw FaultFactory.newHmsRuntimeFault("Error getting local VC view", e);
      }
      return vcView;
   }

   @Transactional(readOnly = true)
   protected PrimaryGroupImpl loadGroup(String vcVmMoId) {
      PrimaryGroupImpl primaryGroup = null;
      try {
         final PrimaryVirtualMachineEntity vmInHms = primaryVirtualMachineRepository.findVmByVcMoId(vcVmMoId);
         PrimaryGroupEntity group = vmInHms.getGroupEntity();

         primaryGroup = (PrimaryGroupImpl) groupFactory.loadGroup(group);
      } catch (Exception e) {
         log.error("Could not instantiate primary group for VM '" + vcVmMoId + "'.", e);
      }

      return primaryGroup;
   }

   @Transactional(readOnly = true)
   boolean isAutoReplicateNewDisks(ManagedObjectReference vmRef){
      PrimaryGroupEntity entity = primaryVirtualMachineRepository.findGroupEntityFor(vmRef.getValue());
      return entity.isAutoReplicateNewDisks();
   }

   /**
    * Picks the disk type for auto-added disks, with null standing for "same as source" in the log
    * messages. The group's explicit setting wins. Otherwise the result is null when nothing is
    * replicated or every replicated disk matches its source's default destination type. If not, it
    * is the shared type when all replicated disks agree, and null when they differ. Example: two
    * disks of type T whose source defaults differ give T.
    */
   private String getVirtualDiskType(
           PrimaryGroupEntity groupEntity,
           Collection<Disk> replicatedDisks, Collection<VirtualDisk> sourceVmDisks) {
      String autoReplicateNewDisksType = groupEntity.getAutoReplicateNewDisksType();
      // A blank value counts as unset, so an empty group setting falls through to the computed
      // type.
      if (StringUtils.isNotBlank(autoReplicateNewDisksType)) {
         log.debug("Virtual disk type for auto configured new disks is set to '{}'",
                 autoReplicateNewDisksType);
         return autoReplicateNewDisksType;
      }
      log.debug("Get virtual disk type for auto configured new disks.");
      // With no replicated disks to compare, new disks use the source format.
      if (replicatedDisks.size() == 0) {
         return null;
      }

      boolean allDisksUseSameAsSource = true;
      for (Disk replicatedDisk : replicatedDisks) {
         // A replicated disk with no matching source disk gets null here, which counts as not
         // matching the source.
         String sourceVmDiskType = getDiskType(sourceVmDisks, replicatedDisk.deviceKey);
         if (!replicatedDisk.getVirtualDiskType().equals(sourceVmDiskType)) {
            allDisksUseSameAsSource = false;
            break;
         }
      }

      if (allDisksUseSameAsSource) { // Auto configured disks will use same as source format
         log.debug("All replicated disks use 'same as source' format so use that disk format for "
                 + "auto-configured disks.");
         return null;
      }

      String type = replicatedDisks.iterator().next().getVirtualDiskType();
      for (Disk disk : replicatedDisks) {
         if (!Objects.equals(type, disk.getVirtualDiskType())) {
            log.debug("Disk type differs across the replicated disks. New disks will use 'same as "
                    + "source' type.");
            return null;
         }
      }
      log.debug("Disk type is the same on all replicated disks. Auto-configured disks will use type: "
         + type);
      return type;
   }

   /**
    * Finds the source disk by device key, follows its file backing to the base disk, and returns
    * the default destination type for that base disk type; returns null when no disk has the key.
    */
   private String getDiskType(Collection<VirtualDisk> disks, int deviceKey) {
      VirtualDisk virtualDisk = disks.stream()
              .filter(disk -> disk.getKey() == deviceKey)
              .findFirst()
              .orElse(null);
      if (virtualDisk == null) {
         return null;
      }
      VirtualDevice.FileBackingInfo fileBacking = ConfigHelper.DiskUtils.getDiskFileBacking(virtualDisk);
      VirtualDevice.FileBackingInfo baseFileBacking = ConfigHelper.DiskUtils.getBaseDisk(fileBacking);

      VirtualDiskManager.VirtualDiskType diskType = ConfigHelper.DiskUtils.getBaseDiskType(baseFileBacking);

      return ConfigHelper.DiskUtils.getDefaultDestinationDiskType(diskType).toString();
   }
}
