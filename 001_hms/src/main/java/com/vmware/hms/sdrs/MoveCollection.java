/*
 * One attempt to move the replica of a collection (one replicated VM: its config files and disks)
 * to the datastores named by a ReplicaCollectionMoveSpec. The attempt stores a move record first,
 * so a move cut short by a restart is resumed at start-up, asks the VM's HBR server to move the
 * replica and waits for that task. SdrsSyncVirtualMachine then writes the placement the HBR
 * server reports into the database and drops the record. A move requested on its own (not as a
 * step of a reconfigure) is also reported to the source site as a MoveGroupEvent. The attempt can
 * be canceled from another thread until the HBR task ends.
 */
package com.vmware.hms.sdrs;

import com.vmware.hms.HmsTask;
import com.vmware.hms.HmsTaskManager;
import com.vmware.hms.db.entities.DiskEntity;
import com.vmware.hms.db.entities.SecondaryGroupEntity;
import com.vmware.hms.db.entities.SecondaryVirtualMachineEntity;
import com.vmware.hms.db.repository.SecondaryGroupRepository;
import com.vmware.hms.event.EventService;
import com.vmware.hms.event.sdrs.DiskLocationChange;
import com.vmware.hms.event.sdrs.MoveGroupEvent;
import com.vmware.hms.event.sdrs.VmLocationChange;
import com.vmware.hms.net.HbrServerView;
import com.vmware.hms.net.ServerRegistryHms;
import com.vmware.hms.replication.DatastoreInfoMap;
import com.vmware.hms.sdrs.entities.VmMoveEntity;
import com.vmware.hms.sdrs.entities.VmMoveRepository;
import com.vmware.hms.util.HbrTaskMonitor;
import com.vmware.jvsl.util.MoRef;
import com.vmware.vim.binding.hbr.replica.HostFilePathLocation;
import com.vmware.vim.binding.hbr.replica.IdentSpec;
import com.vmware.vim.binding.hbr.replica.ReplicationGroup;
import com.vmware.vim.binding.hbr.replica.VirtualMachine;
import com.vmware.vim.binding.hmsdrs.fault.InvalidCollection;
import com.vmware.vim.binding.hmsdrs.fault.MoveCanceled;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;
import org.springframework.transaction.annotation.Transactional;

@Configurable
public class MoveCollection {

   private static final Logger log = LoggerFactory.getLogger(MoveCollection.class);

   private final ReplicaCollectionMoveSpec spec;
   private final Boolean allowCrossHostMove;
   private final boolean independentWorkflow;
   private final boolean cleanup;
   private final HmsTask task;

   /**
    * Set by cancel from any thread; checked before each step and after the HBR task ends.
    */
   private volatile boolean canceled;

   @Autowired
   private SecondaryGroupRepository secondaryGroupRepository;

   @Autowired
   private VmMoveRepository vmMoveRepository;

   @Autowired
   private ServerRegistryHms serverRegistry;

   @Autowired
   private DatastoreInfoMap datastoreInfoMap;

   @Autowired
   private EventService eventService;

   /**
    * @param cleanup whether a failed attempt removes its move record; intermediate attempts of a
    *                retried move keep it, so a restart can still resume the move
    */
   public MoveCollection(ReplicaCollectionMoveSpec spec,
         Boolean allowCrossHostMove,
         boolean independentWorkflow,
         boolean cleanup,
         HmsTask task) {
      this.spec = spec;
      this.allowCrossHostMove = allowCrossHostMove;
      this.independentWorkflow = independentWorkflow;
      this.cleanup = cleanup;
      this.task = task;
   }

   /**
    * Runs the attempt. Failures are thrown as they come, so the caller can tell the ones a retry
    * cannot fix (InvalidCollection, MoveCanceled and the other SDRS faults) from the others.
    */
   public void go() throws Exception {
      checkCanceled();
      SecondaryGroupEntity group = findGroup();
      if (group == null || group.getHbrServer() == null || group.getHbrServerGroupId() == null) {
         throw new InvalidCollection("Collection " + spec.getCollectionId()
               + " does not belong to a replication configured on a VR server.");
      }
      VmMoveEntity moveEntity = ReplicaCollectionMoveSpecToVmMoveEntityConverter.fromSpec(spec,
            group.getMoValue(), group.isScaleOut(), !cleanup, task._getRef().getValue());
      saveMoveRecord(moveEntity);
      try {
         HbrServerView hbrServerView =
               (HbrServerView) serverRegistry.getHbrServer(group.getHbrServer().getUuid()).getAdminView();
         ReplicationGroup hbrGroup = hbrServerView.createStub(ReplicationGroup.class,
               new MoRef(ReplicationGroup.class, group.getHbrServerGroupId()));
         VirtualMachine hbrVm = hbrServerView.createStub(VirtualMachine.class, hbrGroup.getVms()[0]);

         checkCanceled();
         log.info("Moving replica of collection {} ({})", spec.getCollectionId(), spec);
         ManagedObjectReference moveTask = hbrVm.move(buildIdentSpecs(hbrVm.getVirtualMachineIdent().getId()),
               Boolean.TRUE.equals(allowCrossHostMove));
         HbrTaskMonitor.waitForHbrTask(hbrServerView, moveTask, "Move replica of " + spec.getCollectionId());
         task.updateProgress(80);
         checkCanceled();

         // Writes the placement reported by the HBR server and removes the move record.
         HmsTaskManager.runSyncTransientTask(new SdrsSyncVirtualMachine(moveEntity, true, false));
         if (independentWorkflow) {
            reportMoveToSourceSite(group.getMoValue());
         }
      } catch (Exception e) {
         if (cleanup) {
            removeMoveRecord(moveEntity.getVmMoId());
         }
         throw e;
      }
   }

   /**
    * Asks the attempt to stop. Returns false when it was already canceled.
    */
   public boolean cancel() {
      if (canceled) {
         return false;
      }
      canceled = true;
      log.info("Move of collection {} canceled", spec.getCollectionId());
      return true;
   }

   public boolean isCanceled() {
      return canceled;
   }

   private void checkCanceled() throws MoveCanceled {
      if (canceled) {
         throw new MoveCanceled("Move of collection " + spec.getCollectionId() + " was canceled.");
      }
   }

   /**
    * One ident per moved object: its id and its new location on the HBR side, the destination
    * datastore given by UUID. The config files are named by the VM's own ident id, which the HBR
    * server knows them by, in place of the config-files id storage DRS uses.
    */
   private IdentSpec[] buildIdentSpecs(String vmIdentId) {
      List<IdentSpec> idents = new ArrayList<>();
      for (ReplicaDiskMoveSpec diskSpec : spec.getDiskSpecs()) {
         HostFilePathLocation location = new HostFilePathLocation();
         location.setHostDatastoreUUID(datastoreInfoMap.getDatastoreUuid(diskSpec.getDestinationDatastoreMoId()));
         location.setHostPathname(diskSpec.getDestinationPath());
         IdentSpec ident = new IdentSpec();
         ident.setId(ReplicaMoveManagerUtils.CONFIG_FILES_DISK_ID.equals(diskSpec.getDiskId())
               ? vmIdentId : diskSpec.getDiskId());
         ident.setLocation(location);
         idents.add(ident);
      }
      return idents.toArray(new IdentSpec[0]);
   }

   @Transactional(readOnly = true)
   SecondaryGroupEntity findGroup() {
      SecondaryGroupEntity group = secondaryGroupRepository.findGroupByHmsVmId(spec.getCollectionId());
      if (group != null) {
         group.getHbrServer();
         for (SecondaryVirtualMachineEntity vm : group.getSecondaryVirtualMachines()) {
            vm.getDisks().size();
         }
      }
      return group;
   }

   @Transactional
   void saveMoveRecord(VmMoveEntity moveEntity) {
      if (vmMoveRepository.find(moveEntity.getVmMoId()) != null) {
         vmMoveRepository.update(moveEntity);
      } else {
         vmMoveRepository.create(moveEntity);
      }
   }

   @Transactional
   void removeMoveRecord(String vmMoId) {
      vmMoveRepository.removeById(vmMoId);
   }

   /**
    * Tells the source site where the replica of each moved disk and the config files now live, so
    * it updates the destinations it stores for the primary group.
    */
   @Transactional
   void reportMoveToSourceSite(String groupMoId) {
      SecondaryGroupEntity group = secondaryGroupRepository.find(groupMoId);
      if (group == null) {
         return;
      }
      List<VmLocationChange> vmChanges = new ArrayList<>();
      for (SecondaryVirtualMachineEntity vm : group.getSecondaryVirtualMachines()) {
         if (!vm.getMoValue().equals(spec.getCollectionId())) {
            continue;
         }
         List<DiskLocationChange> diskChanges = new ArrayList<>();
         for (DiskEntity disk : vm.getDisks()) {
            if (!disk.isExcluded()) {
               diskChanges.add(new DiskLocationChange(disk.getReplicatedDiskId(), disk.getDestinationDatastoreMoid(),
                     disk.getDestinationPath(), disk.getDeviceKey(), disk.getDestinationDiskFileName()));
            }
         }
         vmChanges.add(new VmLocationChange(vm.getVcVmMoId(), diskChanges, vm.getConfigFilesDatastoreMoid(),
               vm.getConfigFilesPath()));
      }
      eventService.logEvent(new MoveGroupEvent(group.getMoValue(), group.updateAggregateVersion(), vmChanges,
            group.getSourceSite().getUuid().toString()));
   }
}
