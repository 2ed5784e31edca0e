/*
 * Carries out a VC-to-VC group reconfiguration on the secondary site and computes replica
 * relocations. prepareVmRelocation compares a requested VM spec with the stored VM entity and
 * builds one move for the config files plus one for each included disk whose destination changed.
 * reconfigureSecondaryReplicationGroup starts remoteReconfigure on the remote group and waits on
 * that task while mirroring its progress. It raises a VmRemoteReconfigurationFault unless the task
 * succeeded, then reads back every remote VM's info. Both rely on remoteGroup, remoteHms, spec,
 * task and log inherited from ReconfigureJobImpl.
 */
package com.vmware.hms.replication;

import com.vmware.hms.db.entities.DiskEntity;
import com.vmware.hms.db.entities.VirtualMachineEntity;
import com.vmware.hms.replication.utils.ConfigHelper;
import com.vmware.hms.replication.utils.DiskToDiskEntityDifference;
import com.vmware.hms.sdrs.ReplicaCollectionMoveSpec;
import com.vmware.hms.sdrs.ReplicaDiskMoveSpec;
import com.vmware.hms.util.DatastoreRecommender;
import com.vmware.jvsl.sessions.net.VcServerView;
import com.vmware.jvsl.util.Exceptions;
import com.vmware.jvsl.util.VimTaskMonitor;
import com.vmware.vim.binding.hms.DatastorePath;
import com.vmware.vim.binding.hms.Disk;
import com.vmware.vim.binding.hms.Group;
import com.vmware.vim.binding.hms.VirtualMachine;
import com.vmware.vim.binding.hms.fault.HmsMethodFault;
import com.vmware.vim.binding.hms.fault.VmRemoteReconfigurationFault;
import com.vmware.vim.binding.hms.remote.fault.HmsServerNotRegistered;
import com.vmware.vim.binding.vim.Task;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.springframework.beans.factory.annotation.Configurable;

/**
 * VC-to-VC Reconfigure Task
 */
@Configurable
public class ReconfigureVcReplicationGroupWorkflow extends ReconfigureJobImpl {

   public ReconfigureVcReplicationGroupWorkflow(final String groupMoId, final Group.VcReplicationSpec spec,
         PrimaryGroupImpl.ReconfigureSettings reconfigureSettings) {
      super(groupMoId, spec, reconfigureSettings);
   }

   /**
    * Returns null rather than an empty spec when nothing has to move, so callers must check for
    * null. Disks are matched to the new spec by device key, and excluded disks or disks absent
    * from the spec are never relocated.
    */
   public static ReplicaCollectionMoveSpec prepareVmRelocation(VirtualMachine.VcReplicationVmSpec newSpec, VirtualMachineEntity vmEntity,
                                                        Map<String, String> folderLinksMap, VcServerView vcServerView) {
      List<ReplicaDiskMoveSpec> diskMoveSpecs = new ArrayList<>();
      // The config-files move is added first, so when present it always comes before any disk move
      // in the resulting array.
      ReplicaDiskMoveSpec configFilesMoveSpec = checkConfigLocationChanged(vmEntity, newSpec, folderLinksMap, vcServerView);
      if (configFilesMoveSpec != null) {
         diskMoveSpecs.add(configFilesMoveSpec);
         log.debug("The VM config files path has changed. relocation=true");
      }
      List<DiskEntity> disks = vmEntity.getDisks();
      for (DiskEntity diskEntity : disks) {
         int key = diskEntity.getDeviceKey();
         if (!diskEntity.isExcluded()) {
            Disk specDisk = ConfigHelper.DiskUtils.findDisk(newSpec, key);
            if ( specDisk != null) {
                DiskToDiskEntityDifference diff = DiskToDiskEntityDifference.Calculator.getInstance().calculateDifference(specDisk, diskEntity, folderLinksMap, vcServerView);
                // Only changes to the destination file name, path, datastore or datastore cluster
                // trigger a move; any other difference reported by diff is ignored here.
                if (diff.isDestinationFileNameChanged() ||
                        diff.isDestinationPathChanged() ||
                        diff.isDestinationDatastoreMoIdChanged() ||
                        diff.isDestinationDsClusterChanged()) {
                    log.debug("Found difference between disk and diskEntity with key " + key + ". Relocation will be triggered." +
                                 " OneTypeDifference = " + diff + " DiskEntity = " + diskEntity);
                    DatastorePath specDest = specDisk.getDestination();
                    // The old location comes from the entity and the new one from the spec. For
                    // example, a disk stored on ds-1 at a/ and requested on ds-2 at b/ gives (id,
                    // ds-1, a/, old cluster, ds-2, b/, new cluster).
                    ReplicaDiskMoveSpec diskMoveSpec = new ReplicaDiskMoveSpec(diskEntity.getReplicatedDiskId(),
                                                                                 diskEntity.getDestinationDatastoreMoid(),
                                                                                  diskEntity.getDestinationPath(),
                                                                                  diskEntity.getDestinationDsClusterMoId(),
                                                                                  specDest.getDatastore().getValue(),
                                                                                  specDest.getPath(),
                                                                                  DatastoreRecommender.getDsCluster(specDest));
                    diskMoveSpecs.add(diskMoveSpec);
                }
            }
         }
      }
      if (!diskMoveSpecs.isEmpty()) {
         // The entity's mo value names the VM whose replica files the collection spec moves.
         return new ReplicaCollectionMoveSpec(vmEntity.getMoValue(), diskMoveSpecs.toArray(new ReplicaDiskMoveSpec[0]));
      }
      return null;
   }


   /**
    * Same loop as the group-level lookup in PrimaryVcGroupImpl, but it reuses the remoteGroup and
    * remoteHms the job already holds.
    */
   private List<VirtualMachine.VcReplicationVmInfo> getRemoteVmInfos() throws HmsServerNotRegistered, NumberFormatException,
         InterruptedException, ExecutionException {
      ManagedObjectReference[] remoteVms = remoteGroup.getVms();

      List<VirtualMachine.VcReplicationVmInfo> remoteVmInfos = new ArrayList<>(remoteVms.length);
      for (ManagedObjectReference vmRef : remoteVms) {
         VirtualMachine vm = remoteHms.createStub(VirtualMachine.class, vmRef);
         VirtualMachine.VcReplicationVmInfo vmInfo = (VirtualMachine.VcReplicationVmInfo) vm.getInfo();
         remoteVmInfos.add(vmInfo);
      }
      return remoteVmInfos;
   }

   @Override
   protected List<VirtualMachine.VcReplicationVmInfo> reconfigureSecondaryReplicationGroup(Group.IdSpec[] ids)
         throws HmsMethodFault, InterruptedException, ExecutionException {
      final VimTaskMonitor taskMonitor = new VimTaskMonitor();

      // The remote task progress is mapped to the first 90% of the local task progress.
      ManagedObjectReference moRef = remoteGroup.remoteReconfigure(spec, ids);
      Task remoteTask = remoteHms.createStub(Task.class, moRef);
      // Progress is scaled by 0.9 and truncated. For example, 50 becomes 45, 55 becomes 49 and 100
      // becomes 90, which leaves the last tenth for work after the remote task ends.
      taskMonitor.addTask(remoteTask, (progress) -> task.updateProgress((int)(progress * .9)));

      log.trace("Waiting for remoteReconfigure() task " + remoteTask);
      // Blocks until the remote task is finished; state and error are read only after this call
      // returns.
      taskMonitor.waitForCompletion();

      TaskInfo.State remoteTaskState = taskMonitor.getState(remoteTask);
      Exception remoteTaskError = taskMonitor.getError(remoteTask);
      // Any state other than success is treated as a remote failure.
      if (TaskInfo.State.success != remoteTaskState) {
         String remoteTaskMoId = remoteTask._getRef().getValue();
         String msg = "Reconfiguration task at remote site failed for replication group '" +
               spec.getSettings().getName() + "' (managed object ID: '" + this.groupMoId + "'): task '" +
               remoteTaskMoId + "'.";
         // A missing remote error gives an empty cause message rather than null, and the fault
         // cause then stays null.
         String causeMessage = remoteTaskError == null ? "" : remoteTaskError.getMessage();
         final VmRemoteReconfigurationFault fault =
               new VmRemoteReconfigurationFault(causeMessage,
                                                spec.getSettings().getName(),
                                                this.groupMoId,
                                                remoteTaskMoId);
         fault.setMessage(msg);
         fault.setFaultCause(remoteTaskError);
         Exceptions.logAsErrorAndThrow(log, msg, fault);
      }

      // VM infos are read only after the remote reconfigure has completed, so they describe the
      // configuration the task produced.
      return getRemoteVmInfos();
   }
}
