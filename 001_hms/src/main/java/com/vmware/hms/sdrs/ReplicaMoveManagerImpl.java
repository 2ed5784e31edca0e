/*
 * Answers storage DRS queries about replica disks and passes move requests on. queryCollections
 * builds one disk collection per replica VM, first for VMs of groups in error state and then for
 * the other replicated VMs, each made by buildCollection from the database entities plus space,
 * movability and datastore data fetched from DrmInfoProvider. moveCollection converts the request
 * spec and hands it to MoveCollectionHandler, while retrieveCurrentMoveTasks and cancelMove read
 * the running moves kept in MoveCollectionTracker. Results and errors go back through the Future
 * argument instead of return values or thrown exceptions, except in cancelMove.
 */
package com.vmware.hms.sdrs;

import com.vmware.hms.HmsTaskManager;
import com.vmware.hms.db.entities.DiskEntity;
import com.vmware.hms.db.entities.GroupImageEntity;
import com.vmware.hms.db.entities.SecondaryGroupEntity;
import com.vmware.hms.db.entities.SecondaryVirtualMachineEntity;
import com.vmware.hms.db.entities.VirtualMachineEntity;
import com.vmware.hms.db.repository.DiskRepository;
import com.vmware.hms.db.repository.GroupImageRepository;
import com.vmware.hms.db.repository.SecondaryGroupRepository;
import com.vmware.hms.sdrs.entities.DrmInfoProvider;
import com.vmware.hms.sdrs.entities.DrmInfoRetrievalException;
import com.vmware.hms.sdrs.entities.MoveCollectionRecord;
import com.vmware.hms.sdrs.entities.MoveCollectionTracker;
import com.vmware.hms.util.HmsCollections;
import com.vmware.hms.util.MoRefFactory;
import com.vmware.hms.vmomifacade.adapters.ReplicaMoveManagerBase;
import com.vmware.hms.vmomifacade.converters.hms.srds.ReplicaCollectionMoveSpecVmodlConverter;
import com.vmware.vim.binding.hbr.replica.fault.InvalidState;
import com.vmware.vim.binding.hms.Group;
import com.vmware.vim.binding.hmsdrs.HbrDrmCollectionMoveSpec;
import com.vmware.vim.binding.hmsdrs.HbrDrmDisk;
import com.vmware.vim.binding.hmsdrs.HbrDrmDiskBase;
import com.vmware.vim.binding.hmsdrs.HbrDrmDiskCollection;
import com.vmware.vim.binding.hmsdrs.ImmovableHbrDrmDisk;
import com.vmware.vim.binding.hmsdrs.ReplicaMoveManager;
import com.vmware.vim.binding.vim.VirtualDiskManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.vmomi.core.Future;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

/**
 * Interface to interact with SDRS/DRM.
 */
public class ReplicaMoveManagerImpl
      extends ReplicaMoveManagerBase
      implements ReplicaMoveManager {

   final Logger log = LoggerFactory.getLogger("hms.replica.sdrs");

   /**
    * Group statuses under which a VM's disks start out as movable; any other status, such as
    * recovered, makes every disk of the VM report as not movable.
    */
   private static final EnumSet<Group.Status> movableDisksGroupStatuses;
   static {
      movableDisksGroupStatuses = EnumSet.of(Group.Status.fullSync,
         Group.Status.initialFullSync,
         Group.Status.notActive,
         Group.Status.OK,
         Group.Status.paused,
         Group.Status.sync,
         Group.Status.unknown);
   }

   /**
    * Raw device mapping types; disks whose destination type is one of these are reported as
    * ImmovableHbrDrmDisk.
    */
   private static final EnumSet<VirtualDiskManager.VirtualDiskType> nonMovableDiskTypes;
   static {
      nonMovableDiskTypes = EnumSet.of(VirtualDiskManager.VirtualDiskType.rdm,
            VirtualDiskManager.VirtualDiskType.rdmp);
   }

   @Autowired
   private DiskRepository diskRepo;

   @Autowired
   private GroupImageRepository groupImageRepository;

   @Autowired
   private SecondaryGroupRepository secondaryGroupRepo;

   @Autowired
   private HmsTaskManager taskManager;

   @Autowired
   private MoveCollectionTracker moveCollectionTracker;

   @Autowired
   private MoRefFactory moRefFactory;

   @Autowired
   private DrmInfoProvider drmInfoProvider;

   @Autowired
   private MoveCollectionHandler moveCollectionHandler;

   public ReplicaMoveManagerImpl(String serverGuid) {
      super(serverGuid);
   }


   @Override
   public void moveCollection(
         HbrDrmCollectionMoveSpec spec,
         Boolean allowCrossHostMove,
         Future<ManagedObjectReference> f) {
      ReplicaCollectionMoveSpec replicaCollectionMoveSpec = ReplicaCollectionMoveSpecVmodlConverter.fromVmodl(spec);
      moveCollection(replicaCollectionMoveSpec, allowCrossHostMove, true, true, f);
   }


   /**
    * Lets internal callers choose the workflow and retry flags; the handler sets the result on f.
    */
   public void moveCollection(
         ReplicaCollectionMoveSpec spec,
         Boolean allowCrossHostMove,
         boolean independentWorkflow,
         boolean retryOnFailure,
         Future<ManagedObjectReference> f) {

      moveCollectionHandler.moveCollection(spec, allowCrossHostMove, independentWorkflow, retryOnFailure, f);
   }

   @Override
   @Transactional(readOnly = true)
   public void queryCollections(
         String[] datastoreMoIds,
         Future<HbrDrmDiskCollection[]> f) {
      try {
         List<HbrDrmDiskCollection> resultDiskCollectionList = new ArrayList<>();
         Set<String> datastoreMoIdsSet = new HashSet<>(HmsCollections.asList(datastoreMoIds));
         resultDiskCollectionList.addAll(processGroupsInErrorState(datastoreMoIdsSet));
         resultDiskCollectionList.addAll(processReplicatedVms(datastoreMoIdsSet));
         f.set(resultDiskCollectionList.toArray(new HbrDrmDiskCollection[0]));
      } catch (Exception e) {
         log.error("Exception while retrieving replica disks collections.", e);
         f.setException(e);
      }
   }


   /**
    * Groups in error state yield one collection per VM, each VM kept only when isInDatastores
    * matches it.
    */
   private List<HbrDrmDiskCollection> processGroupsInErrorState(Set<String> datastoreMoIds) {
      List<HbrDrmDiskCollection> resultDiskCollectionList = new ArrayList<>();
      List<SecondaryGroupEntity> errorGroups = secondaryGroupRepo.findGroupsInErrorState();
      for (SecondaryGroupEntity group : errorGroups) {
         // For groups in error state we create as many disk collections as the number VMs
         if (group.getVirtualMachines() == null || group.getVirtualMachines().isEmpty()) {
            // Aborts the whole query, since queryCollections turns this exception into the
            // Future's error.
            throw new IllegalStateException("A group without VMs encountered: " + group.getMoValue());
         }
         for (VirtualMachineEntity vmEntity : group.getVirtualMachines()) {
            // If neither the config files nor any disk of the VM are on the provided datastores,
            // the VM should not be listed
            if (isInDatastores(vmEntity, datastoreMoIds)) {
               // The cast relies on every VM of a secondary group being a
               // SecondaryVirtualMachineEntity; a ClassCastException would also end up on the
               // Future.
               SecondaryVirtualMachineEntity secondaryVmEntity = (SecondaryVirtualMachineEntity) vmEntity;
               HbrDrmDiskCollection drmDiskCollection = buildCollection(secondaryVmEntity, group);
               resultDiskCollectionList.add(drmDiskCollection);
            }
         }
      }
      return resultDiskCollectionList;
   }

   /**
    * An empty set matches every VM. Otherwise the VM matches when its config files datastore or
    * any disk's datastore is in the set; for example, with the set {ds-1}, config files on ds-2
    * and one disk on ds-1, the result is true.
    */
   private static boolean isInDatastores(VirtualMachineEntity vmEntity, Set<String> datastoreMoIds) {
      if (datastoreMoIds.isEmpty()) {
         return true;
      }

      if (datastoreMoIds.contains(vmEntity.getConfigFilesDatastoreMoid())) {
         return true;
      }

      for (DiskEntity disk : vmEntity.getDisks()) {
         if (datastoreMoIds.contains(disk.getDatastoreMoId())) {
            return true;
         }
      }

      return false;
   }

   private List<HbrDrmDiskCollection> processReplicatedVms(Set<String> datastoreMoIds) {
      List<HbrDrmDiskCollection> resultDiskCollectionList = new ArrayList<>();
      List<SecondaryVirtualMachineEntity> replicaVms;
      // With datastore ids the repository filters the VMs; without them every replicated VM with
      // disks is listed.
      if (HmsCollections.hasElements(datastoreMoIds)) {
         replicaVms = diskRepo.findReplicatedVmsForDatastoreMoIds(datastoreMoIds);
      } else {
         replicaVms = new ArrayList<>(diskRepo.listReplicatedVmsWithDisks());
      }

      // For the rest of vms we create a single disk collection for all their disks
      for (SecondaryVirtualMachineEntity vm : replicaVms) {
         SecondaryGroupEntity groupEntity = vm.getGroupEntity();
         HbrDrmDiskCollection itemToAdd = buildCollection(vm, groupEntity);
         resultDiskCollectionList.add(itemToAdd);
      }
      return resultDiskCollectionList;
   }

   /**
    * A single flag, vmDisksMovable, is shared by all disks of the VM and only ever turns from true
    * to false, so disk order matters. With disks A and B where DRM says A is movable and B is not,
    * A is reported movable, B is not, and neither is the config files disk added at the end.
    */
   private HbrDrmDiskCollection buildCollection(SecondaryVirtualMachineEntity vm, SecondaryGroupEntity groupEntity) {
      List<DiskEntity> replicaDisksForTheVm = vm.getDisks();

      HbrDrmDiskCollection itemToAdd = new HbrDrmDiskCollection();
      itemToAdd.setName(vm.getName());
      itemToAdd.setCollectionId(vm.getMoValue());

      /*
       * First check if group is in a movable state.
       */
      boolean vmDisksMovable = movableDisksGroupStatuses.contains(groupEntity.getGroupStatus());

      // An existing image for the group makes every disk of the VM non-movable, whatever the group
      // status.
      GroupImageEntity groupImage = groupImageRepository.findByGroupMoId(groupEntity.getMoValue());
      if (groupImage != null) {
         vmDisksMovable = false;
      }

      List<HbrDrmDiskBase> replicaDisksToAdd = new ArrayList<HbrDrmDiskBase>();
      if (HmsCollections.hasElements(replicaDisksForTheVm)) {
         for (DiskEntity currentDisk : replicaDisksForTheVm) {
            // Only disks that are both excluded and removed on the target are left out; excluded
            // disks still present on the target are reported.
            if (currentDisk.isExcluded() && currentDisk.isRemovedOnTarget()) {
               continue;
            }

            // The type stays null when no destination type is stored or its text is not a known
            // enum name; EnumSet.contains(null) returns false, so such a disk is handled as a
            // movable type.
            VirtualDiskManager.VirtualDiskType diskType = null;
            try {
               if (currentDisk.getDestinationDiskType() != null) {
                  diskType = VirtualDiskManager.VirtualDiskType.valueOf(currentDisk.getDestinationDiskType());
               }
            } catch (IllegalArgumentException e) {
               log.warn("Cannot determine disk type for disk " + currentDisk.getReplicatedDiskId()
                     + " for group " + groupEntity.getName() + ", the type was " + currentDisk.getDestinationDiskType());
            }

            /*
             * Now set the space requirement field.
             */
            long diskSpaceRequirements = 0;
            try {
               diskSpaceRequirements = getDiskSpaceRequirements(currentDisk.getReplicatedDiskId(), vm.getMoValue());
            } catch (DrmInfoRetrievalException e) {
               log.error(e.getMessage(), e);
               vmDisksMovable = false;
            }

            /*
             * If we have not determined that the disk is not movable, then check with DRM whether it is movable.
             */
            if (vmDisksMovable) {
               try {
                  vmDisksMovable = drmInfoProvider.isDiskMovable(currentDisk.getReplicatedDiskId(), vm.getMoValue());
               } catch (DrmInfoRetrievalException e) {
                  log.error(e.getMessage(), e);
                  vmDisksMovable = false;
               }
            }

            HbrDrmDiskBase diskToAdd;

            /*
             * Disks of a non-movable type are reported as ImmovableHbrDrmDisk, without the
             * 'datastoresForSingleHostMove' field.
             */
            if (nonMovableDiskTypes.contains(diskType)) {
               // Immovable disks carry no movable flag and no single-host-move datastores.
               diskToAdd = new ImmovableHbrDrmDisk();
            } else {
               HbrDrmDisk movableDisk = new HbrDrmDisk();
               // An empty array is sent when the datastore lookup fails, and that failure also
               // clears the shared flag.
               ManagedObjectReference[] diskDatastoresForSingleHostMove = new ManagedObjectReference[0];

               try {
                  diskDatastoresForSingleHostMove =
                        getDiskDatastoresForSingleHostMove(currentDisk.getReplicatedDiskId(), vm.getMoValue());
               } catch (DrmInfoRetrievalException e) {
                  log.error(e.getMessage(), e);
                  vmDisksMovable = false;
               }
               movableDisk.setDatastoresForSingleHostMove(diskDatastoresForSingleHostMove);
               movableDisk.setMovable(vmDisksMovable);
               diskToAdd = movableDisk;
            }

            // These fields are set in the same way for both disk kinds.
            diskToAdd.setCollectionId(vm.getMoValue());
            diskToAdd.setDatastoreMoId(currentDisk.getDestinationDatastoreMoid());
            diskToAdd.setDiskId(currentDisk.getReplicatedDiskId());
            diskToAdd.setName(currentDisk.getSourceDiskFileName());
            diskToAdd.setSpaceRequirement(diskSpaceRequirements);

            replicaDisksToAdd.add(diskToAdd);
         }
      }

      // Add fake disk for the config files of the VM
      String fakeConfigFilesDiskName = createConfigFilesName(vm);

      long vmSpaceRequirements = 0;
      ManagedObjectReference[] configFilesDatastoresForSingleHostMove = new ManagedObjectReference[0];
      // If the space lookup fails, the datastore lookup is skipped and both keep their defaults of
      // 0 and an empty array.
      try {
         vmSpaceRequirements = getVmSpaceRequirements(vm.getMoValue());
         configFilesDatastoresForSingleHostMove = getVmDatastoresForSingleHostMove(vm.getMoValue());
      } catch (DrmInfoRetrievalException e) {
         log.error(e.getMessage(), e);
         vmDisksMovable = false;
      }

      // The config files disk uses a fixed fake disk id
      HbrDrmDisk fakeConfigFilesDisk = new HbrDrmDisk("CFGFILES-DISK-ID",
            vm.getMoValue(),
            fakeConfigFilesDiskName,
            vm.getConfigFilesDatastoreMoid(),
            vmSpaceRequirements,
            vmDisksMovable,
            configFilesDatastoresForSingleHostMove);

      // The config files disk is always last, after the real disks in their entity order.
      replicaDisksToAdd.add(fakeConfigFilesDisk);

      itemToAdd.setDisks(replicaDisksToAdd.toArray(new HbrDrmDiskBase[0]));

      /*
       * If the group was recovered we should attach the id of the placeholder VM in the "placeholderVmMoid" field.
       */
      if (groupEntity.getGroupStatus() == Group.Status.recovered) {
         itemToAdd.setPlaceholderVmMoId(vm.getRecoveryVmMoId());
      }
      return itemToAdd;
   }

   private long getVmSpaceRequirements(String hmsVmMoId) {
      // Passes straight to DrmInfoProvider; a DrmInfoRetrievalException reaches buildCollection,
      // which catches it.
      return drmInfoProvider.getVmSpaceRequirements(hmsVmMoId);
   }

   private ManagedObjectReference[] getVmDatastoresForSingleHostMove(String hmsVmMoId) {
      // Converts the provider's collection to an array, which is empty when the provider finds no
      // datastores.
      return drmInfoProvider.getVmDatastoresForSingleHostMove(hmsVmMoId).toArray(new ManagedObjectReference[0]);
   }

   /**
    * Retrieves the disk space requirements of a replicated disk from DRM.
    */
   private long getDiskSpaceRequirements(String replicatedDiskId, String hmsVmMoId) {
      return drmInfoProvider.getDiskSpaceRequirements(replicatedDiskId, hmsVmMoId);
   }

   private ManagedObjectReference[] getDiskDatastoresForSingleHostMove(String replicatedDiskId, String hmsVmMoId) {
      // Same conversion for a single disk, keyed by replicated disk id and VM.
      return drmInfoProvider
            .getDiskDatastoresForSingleHostMove(replicatedDiskId, hmsVmMoId)
            .toArray(new ManagedObjectReference[0]);
   }

   /**
    * Creates the disk name for the fake disk containing the config files for the VM.
    */
   private String createConfigFilesName(SecondaryVirtualMachineEntity vm) {
      // The config files entry is named after the VM itself.
      return vm.getName();
   }

   /**
    * Lists the moves tracked for the given datastores. With no records, f.set() is called without
    * a value; otherwise each record's spec is converted back to vmodl and paired with its task,
    * keeping the tracker's order.
    */
   public void retrieveCurrentMoveTasks(
         String[] datastoreMoIds,
         Future<ReplicaMoveManager.MoveTaskInfo[]> f) {
      try {
         List<MoveCollectionRecord> moveRecords = moveCollectionTracker.getRecordsByDatastore(datastoreMoIds);
         if (moveRecords.isEmpty()) {
            f.set();
            return;
         }

         MoveTaskInfo[] resultTasks = new MoveTaskInfo[moveRecords.size()];
         for (int i = 0; i < moveRecords.size(); i++) {
            MoveCollectionRecord moveRecord = moveRecords.get(i);
            HbrDrmCollectionMoveSpec spec = ReplicaCollectionMoveSpecVmodlConverter.toVmodl(moveRecord.getSpec());
            resultTasks[i] = new MoveTaskInfo(spec, moveRecord.getHmsTask());
         }

         f.set(resultTasks);
      } catch (Exception e) {
         log.error("Error during retrieving current move tasks", e);
         f.setException(e);
      }
   }

   @Override
   public boolean cancelMove(String replicationGroupId) throws InvalidState {
      // Returns true when at least one running operation for the group's VMs was cancelled.
      boolean cancelationPerformed = false;
      // An unknown group id raises ManagedObjectNotFound from getVmMoIds before any operation is
      // touched.
      List<String> vmMoIds = getVmMoIds(replicationGroupId);
      for (String vmMoId : vmMoIds) {
         MoveCollectionRecord record = moveCollectionTracker.getRecord(vmMoId);
         // Only VMs with a tracked record that has an operation are affected.
         if (record != null && record.getOperation() != null) {
            // cancel() is written first so the || never skips it: every VM's operation gets
            // cancelled even after an earlier one returned true.
            cancelationPerformed = record.getOperation().cancel() || cancelationPerformed;
         }
      }

      return cancelationPerformed;
   }

   @Transactional(readOnly = true)
   List<String> getVmMoIds(String groupId) {
      List<String> vmMoIds = new ArrayList<>();
      SecondaryGroupEntity group = secondaryGroupRepo.find(groupId);
      if (group == null) {
         log.warn("Cannot find group with id " + groupId);
         // A missing group is reported as a local HMS Group reference built from the given id.
         throw new ManagedObjectNotFound(moRefFactory.toLocalHms(Group.class, groupId));
      }
      for (VirtualMachineEntity vm : group.getVirtualMachines()) {
         vmMoIds.add(vm.getMoValue());
      }

      return vmMoIds;
   }
}
