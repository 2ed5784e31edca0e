/*
 * Creates, reverts and commits replica group images on a VR server and keeps the local image
 * records in step through imageSynchronizer. createImage loads the group, picks an image location,
 * rejects a VMFS-home/vsan-disk test layout, and makes sure no image exists, first reverting an
 * old test image if asked. It then starts an HBR create task, waits for it and fetches the
 * resulting image entity. commitToImage needs an uncommitted group with a non-test image; it runs
 * the HBR commit task, takes committed disks off the removal queue, stores the VM images and marks
 * the group committed. HBR calls go through the admin view of the group's server, and datastore
 * and folder work goes through the local VC user view.
 */
package com.vmware.hms.replica;

import com.vmware.hms.HmsException;
import com.vmware.hms.db.entities.DiskEntity;
import com.vmware.hms.db.entities.GroupImageEntity;
import com.vmware.hms.db.entities.GroupInstanceEntity;
import com.vmware.hms.replica.HbrDiskEntity;
import com.vmware.hms.db.entities.SecondaryGroupEntity;
import com.vmware.hms.db.entities.SecondaryVirtualMachineEntity;
import com.vmware.hms.db.entities.VirtualMachineImageEntity;
import com.vmware.hms.db.repository.HbrDiskRepository;
import com.vmware.hms.db.repository.SecondaryGroupRepository;
import com.vmware.hms.fault.HbrFaultConverter;
import com.vmware.hms.net.HbrBrokerService;
import com.vmware.hms.net.HbrServer;
import com.vmware.hms.net.HbrServerView;
import com.vmware.hms.net.ServerRegistryHms;
import com.vmware.hms.remote.hbr.HbrGroupImageSynchronizer;
import com.vmware.hms.replication.DatastoreInfoMap;
import com.vmware.hms.replication.utils.GroupStatusCalculator;
import com.vmware.hms.util.DatastoreHelper;
import com.vmware.hms.util.GroupMoRef;
import com.vmware.hms.util.HbrTaskMonitor;
import com.vmware.hms.util.IdGenerator;
import com.vmware.hms.util.LocationHelper;
import com.vmware.hms.util.PathHelper;
import com.vmware.hms.vmomifacade.converters.hbr.image.HbrVirtualMachineImageConverter;
import com.vmware.hms.vmomifacade.converters.hms.image.GroupImageEntityToVmodlConverter;
import com.vmware.jvsl.sessions.net.VcConnectionContext;
import com.vmware.jvsl.sessions.net.VcServer;
import com.vmware.jvsl.sessions.net.VcServerView;
import com.vmware.jvsl.util.MoRef;
import com.vmware.vim.binding.hbr.replica.DiskImage;
import com.vmware.vim.binding.hbr.replica.DormantRepSpec;
import com.vmware.vim.binding.hbr.replica.GroupImage;
import com.vmware.vim.binding.hbr.replica.IdentMapping;
import com.vmware.vim.binding.hbr.replica.IdentSpec;
import com.vmware.vim.binding.hbr.replica.ReplicationGroup;
import com.vmware.vim.binding.hbr.replica.VirtualMachineImage;
import com.vmware.vim.binding.hbr.replica.fault.InstanceHasImage;
import com.vmware.vim.binding.hbr.replica.fault.InvalidImageState;
import com.vmware.vim.binding.hbr.replica.fault.NoInstances;
import com.vmware.vim.binding.hbr.replica.fault.StorageFault;
import com.vmware.vim.binding.hms.DatastorePath;
import com.vmware.vim.binding.hms.Group;
import com.vmware.vim.binding.hms.fault.CannotDetermineDatastore;
import com.vmware.vim.binding.hms.fault.GroupCommittedToImage;
import com.vmware.vim.binding.hms.fault.GroupInstanceNotFoundFault;
import com.vmware.vim.binding.hms.fault.HmsRuntimeFault;
import com.vmware.vim.binding.hms.fault.ImageAlreadyExistsFault;
import com.vmware.vim.binding.hms.fault.ImageNotFoundFault;
import com.vmware.vim.binding.hms.fault.datastore.InvalidTargetStorageTypesHierarchy;
import com.vmware.vim.binding.hms.fault.image.CannotRevertCommittedImage;
import com.vmware.vim.binding.vim.FileManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;

import java.time.LocalDateTime;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import javax.persistence.NoResultException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

/**
 * This class manages all group image related operations for HMS (creates test images,
 * failover images, image commit etc.)
 *
 */
public class GroupImageManagerImpl implements GroupImageManager {
   private static final Logger log = LoggerFactory.getLogger("hms.replica");

   @Autowired
   private ServerRegistryHms serverRegistry;

   @Autowired
   private HbrGroupImageSynchronizer imageSynchronizer;

   @Autowired
   private HbrDiskRepository hbrDiskRepository;

   @Autowired
   private DatastoreInfoMap datastoreInfoMap;

   @Autowired
   private HbrVirtualMachineImageConverter hbrVirtualMachineImageConverter;

   @Autowired
   private GroupStatusCalculator statusCalculator;

   @Autowired
   private SecondaryGroupRepository secondaryGroupRepository;

   @Autowired
   private HbrBrokerService hbrBrokerService;

   /**
    * Subfolder that getDefaultImageLocation appends to the VM config folder for test bubble
    * images, so a config path "vm1" becomes "vm1/vrTestImage".
    */
   private static final String TEST_IMAGE_PATH = "vrTestImage";

   /**
    * Builds a test bubble image or a failover image for one group and returns the image entity
    * fetched after the HBR task finishes. A null groupInstance lets HBR use the latest instance,
    * and a null location falls back to the VM config folder. HBR faults are mapped to HMS faults
    * before they are thrown. Dormant reprotect settings are saved only when the whole create
    * succeeds.
    */
   @Override
   public GroupImageEntity createImage(String groupMoId,
                                       GroupInstanceEntity groupInstance,
                                       boolean isTestBubbleImage,
                                       boolean removeExistingTestImages,
                                       boolean snapshotPITImages,
                                       boolean disableNics,
                                       boolean keepOnlyReplicatedDisks,
                                       DatastorePath location,
                                       boolean optimizeReprotect)
      throws Exception {
      // The group is loaded with its VM disk collections already initialized, because the vsan
      // check and the dormant spec walk those disks after the read transaction has ended.
      SecondaryGroupEntity groupEntity = getSecondaryGroupEntity(groupMoId);

      if (groupEntity == null) {
         ManagedObjectNotFound monf = new ManagedObjectNotFound();
         monf.setObj(new MoRef(Group.class, groupMoId));
         monf.setMessage("HMS Group managed object '" + groupMoId + "' not found");
         throw monf;
      }

      // Resolves the admin view of the VR server that replicates this group; registry failures
      // surface as HmsException.
      HbrServerView hbrView = getHbrAdminView(groupEntity.getHbrServer().getUuid());

      DatastorePath imageLocation = location;
      if (imageLocation == null) {
         // If the location is not set, use the location of the first VM
         imageLocation = getDefaultImageLocation(groupEntity, isTestBubbleImage);
      }

      // A test bubble image is refused when its home datastore is VMFS and any target datastore of
      // the group is vsan. A failover image skips this check.
      if (isTestBubbleImage &&
          (datastoreInfoMap.getDatastoreType(imageLocation.getDatastore().getValue()).equals("VMFS")) &&
          groupEntity.getTargetDatastores().stream().anyMatch(
             ds -> "vsan".equals(datastoreInfoMap.getDatastoreType(ds)))) {
         InvalidTargetStorageTypesHierarchy fault = new InvalidTargetStorageTypesHierarchy();
         fault.setMessage("Can't create test bubble image for group '" + groupMoId + "' on vSphere Replication Server with '" +
                                 "VM home' on VMFS datastore and a disk on VSAN datastore.");
         fault.setGroupMoId(groupMoId);
         fault.setParentDiskStorageType("VMFS");
         fault.setChildDiskStorageType("vsan");

         // The fault reports the first disk, across all VMs, whose destination datastore is vsan,
         // so the caller can see which disk breaks the hierarchy.
         DiskEntity diskEntity = groupEntity.getVirtualMachines()
                                             .stream()
                                             .flatMap(vm -> vm.getDisks().stream())
                                             .filter(disk -> ("vsan".equals(datastoreInfoMap.getDatastoreType(disk.getDestinationDatastoreMoid()))))
                                             .findFirst()
                                             .get();

         fault.setDatastoreUUID(diskEntity.getDestinationDatastoreUuid());
         fault.setDatastoreMoId(diskEntity.getDestinationDatastoreMoid());
         fault.setDatastorePath(diskEntity.getDestinationPath());
         throw fault;
      }

      String hbrInstanceKey = null;
      if (groupInstance != null) {
         // If the instance has been specified, use its key, otherwise
         // create the image from the latest instance
         hbrInstanceKey = groupInstance.getHbrServerInstanceId();
      }
      // The HBR stub is addressed by the group's id on the VR server, not by the HMS group MoId.
      ManagedObjectReference moRef = new MoRef(ReplicationGroup.class, groupEntity.getHbrServerGroupId());
      ReplicationGroup hbrGroup = (ReplicationGroup)hbrView.createStub(ReplicationGroup.class, moRef);

      // The image location is passed to HBR as a single IdentSpec, built from the stripped group
      // MoId plus a host location made of the datastore UUID and the folder path.
      String imageDatastoreUuid = DatastoreHelper.getUuid(getLocalVcView(), imageLocation.datastore);
      String replicationId = GroupMoRef.stripSuffix(groupEntity.getMoValue());
      IdentSpec identSpec = new IdentSpec(replicationId,
                                          LocationHelper.createHostLocation(imageDatastoreUuid, imageLocation.path));
      IdentSpec[] locations = {identSpec};
      // For a test bubble image any existing image, test or failover, blocks creation and nothing
      // is reverted automatically.
      if (isTestBubbleImage) {
         checkForExistingImage(groupEntity);
      } else {
         DatastorePath previousImageFolders = null;
         if (removeExistingTestImages) {
            // Returns the old test image's folder only when a test image was actually reverted;
            // otherwise it returns null.
            previousImageFolders = removeExistingTestImage(groupEntity, hbrView, hbrGroup);
         }
         // We already tried to remove existing test images - but just
         // to be sure - double check no image exists (for instance
         // if removeExistingTestImages == false or revert image failed)
         checkForExistingImage(groupEntity);
         // Must run after the revert: if the revert deleted the same folder the new image will
         // use, the folder is recreated here.
         restoreFolderDeletedByTestImageRevert(previousImageFolders, imageLocation);
      }
      // Declared outside the try so that the generic catch can tell whether HBR had already
      // created an image that needs reverting.
      ManagedObjectReference hbrSrvImageRef = null;
      GroupImageEntity imageEntity = null;
      String dormantReplicationId = null;
      try {
         ManagedObjectReference hbrTaskRef = null;
         if (isTestBubbleImage) {
            log.info("Creating test bubble image for the latest instance of group '"
                        + groupEntity.getMoValue()
                        + "' with name '"
                        + groupEntity.getName()
                        + "'");

            hbrTaskRef = hbrGroup.createTestBubbleImage(
                             hbrInstanceKey,
                             snapshotPITImages,
                             locations,
                             disableNics,
                             keepOnlyReplicatedDisks,
                             false);
         } else {
            DormantRepSpec dormantSpec = null;
            // The dormant ids are derived from the group MoId and from each non-excluded disk of
            // the first secondary VM. For example, three disks with one excluded give a mapping
            // array of two current-to-dormant pairs.
            if (optimizeReprotect) {
               dormantReplicationId =
                  IdGenerator.getInstance().generateGroupIdFromString(groupEntity.getMoValue());
               List<DiskEntity> disks = groupEntity.getSecondaryVirtualMachines().get(0).
                  getDisks()
                  .stream()
                  .filter(d -> !d.isExcluded())
                  .collect(Collectors.toList());
               IdentMapping[] replicationDiskIdsMap = new IdentMapping[disks.size()];
               for (int i = 0; i < disks.size(); i++) {
                  final String currentRdid = disks.get(i).getReplicatedDiskId();
                  final String dormantRdid =
                     IdGenerator.getInstance().generateReplicatedDiskIdFromString(currentRdid);
                  replicationDiskIdsMap[i] = new IdentMapping(currentRdid, dormantRdid);
               }
               dormantSpec = new DormantRepSpec(dormantReplicationId, replicationDiskIdsMap);
            }
            log.info("Creating failover image for the latest instance of group '"
                        + groupEntity.getMoValue()
                        + "' with name '"
                        + groupEntity.getName()
                        + "'"
                        + ", dormant spec: "
                        + dormantSpec);

            hbrTaskRef = hbrGroup.createFailoverImage(
                             hbrInstanceKey,
                             snapshotPITImages,
                             locations,
                             disableNics,
                             keepOnlyReplicatedDisks,
                             dormantSpec);
         }
         // Blocks until the HBR task ends; the task result is the managed object reference of the
         // new server-side image.
         hbrSrvImageRef = (ManagedObjectReference) HbrTaskMonitor.waitForHbrTask(hbrView, hbrTaskRef, "Create image");
         // Fetches the image entity for the image just created, using the server UUID, the group
         // MoId and the returned reference.
         imageEntity    = imageSynchronizer.retrieveHbrGroupActiveImage(groupEntity.getHbrServer().getUuid(),
                                                                        groupEntity.getMoValue(),
                                                                        hbrSrvImageRef);
      } catch (InstanceHasImage e) {
         String msg = "Failed to create image in VR server, one seems to already exist.";
         log.error(msg, e);
         GroupImageEntity existImageEntity = imageSynchronizer.retrieveHbrGroupActiveImage(groupEntity.getHbrServer().getUuid(),
                                                                                           groupEntity.getMoValue());
         throw new ImageAlreadyExistsFault(msg, new MoRef(Group.class, groupEntity.getMoValue()), GroupImageEntityToVmodlConverter.toVmodl(existImageEntity));
      } catch (Exception ex) {
         // A non-null reference means HBR created the image and a later step failed, so the image
         // is reverted on the server. Errors during this cleanup are only logged, so the original
         // exception is still the one thrown.
         if (hbrSrvImageRef != null) {
            try {
               // Try to cleanup image on HBR server
               ManagedObjectReference hbrRevertImageTaskRef = hbrGroup.revertImage(hbrSrvImageRef, null);
               HbrTaskMonitor.waitForHbrTask(hbrView, hbrRevertImageTaskRef, "Revert image");
            } catch (Throwable t) {
               log.error("Error cleaning up image for group '" + groupEntity.getMoValue() + "'.", t);
            }
         }
         // Known HBR faults become HMS faults: a missing instance or no instances becomes
         // GroupInstanceNotFoundFault, and storage faults go through HbrFaultConverter. Any other
         // exception is rethrown unchanged.
         Exception fault = ex;

         if (ex instanceof ManagedObjectNotFound) {
            ManagedObjectNotFound monf = (ManagedObjectNotFound)ex;
            String msg = "Can not create image for group: '" + groupEntity.getMoValue() +
               "' because the specified instance was not found";
            log.error(msg, monf);
            fault = new GroupInstanceNotFoundFault(msg);
         } else if (ex instanceof NoInstances) {
            String msg = "Can not create image for group: '" + groupEntity.getMoValue() +
               "' because no instances exist";
            log.error(msg, ex);
            fault = new GroupInstanceNotFoundFault(msg);
         } else if (ex instanceof StorageFault) {
            StorageFault hbrStorageFault = (StorageFault)ex;
            String msg = "Can not create image for group '" + groupEntity.getMoValue() +
               "': " + hbrStorageFault.getMessage();
            log.error(msg, hbrStorageFault);
            fault = HbrFaultConverter.convertStorageFault(datastoreInfoMap, hbrStorageFault);
         }
         throw fault;
      }
      // Reached only on success, so a failed create never changes the reprotect flags.
      // dormantReplicationId is non-null only for a failover image with optimizeReprotect.
      persistDormantReplicationSettings(groupMoId, dormantReplicationId, isTestBubbleImage, optimizeReprotect);
      return imageEntity;
   }

   /**
    * Returns null when no group has this MoId. Reading each disk's device key forces the lazy VM
    * and disk collections to load while the transaction is still open.
    */
   @Transactional(readOnly = true)
   private SecondaryGroupEntity getSecondaryGroupEntity(String groupMoId) {
      SecondaryGroupEntity groupEntity = secondaryGroupRepository.find(groupMoId);
      if (groupEntity != null) {
         // enforce lazy collections to load before we leave the transaction boundary
         // as they will not be available outside the transaction
         groupEntity.getVirtualMachines().forEach(vmEntity -> {
            vmEntity.getDisks().forEach(diskEntity -> diskEntity.getDeviceKey());
         });

      }
      return groupEntity;
   }

   /**
    * Reloads the group by MoId and sets the optimize-reprotect flag on its first secondary VM,
    * including setting it to false. The configured time and the dormant replication id are written
    * only when optimizeReprotect is true, and the id only for failover images. For example, a test
    * image with optimizeReprotect true gets the flag and the time but keeps its dormant id.
    */
   @Transactional
   private void persistDormantReplicationSettings(String groupMoId,
                                                  String dormantReplicationId,
                                                  boolean isTestBubbleImage,
                                                  boolean optimizeReprotect) {
      SecondaryGroupEntity groupEntity = getSecondaryGroupEntity(groupMoId);

      SecondaryVirtualMachineEntity vm =
         groupEntity.getSecondaryVirtualMachines().get(0);
      vm.setOptimizeReprotect(optimizeReprotect);
      if (optimizeReprotect) {
         vm.setOptimizeReprotectConfiguredTime(LocalDateTime.now());
         if (!isTestBubbleImage) {
            groupEntity.setDormantReplicationId(dormantReplicationId);
         }
      }
   }

   /**
    * Assumes exactly one secondary VM and starts from that VM's config file location. For a test
    * bubble image the path gets the vrTestImage subfolder.
    */
   private DatastorePath getDefaultImageLocation(SecondaryGroupEntity groupEntity,
                                                 boolean isTestBubbleImage) {

      assert (groupEntity.getSecondaryVirtualMachines().size() == 1);

      SecondaryVirtualMachineEntity vmEntity =
         groupEntity.getSecondaryVirtualMachines().get(0);

      DatastorePath defaultImageLocation = vmEntity.getConfigFileLocation();
      if (isTestBubbleImage) {
         // Test bubble images are stored in their own subfolder of the VM folder
         String testImagePath = defaultImageLocation.getPath() + "/" + TEST_IMAGE_PATH;
         defaultImageLocation.setPath(testImagePath);
      }
      return defaultImageLocation;
   }

   // Checks if the storage of previous test image (if any) was modified by the revert test image operation
   private void restoreFolderDeletedByTestImageRevert(DatastorePath previousImageFolder,
                                                      DatastorePath location) {
      // Null means no test image was reverted, so nothing could have been deleted.
      if (previousImageFolder == null) {
        // No previous image - just return
        return;
      }

      // A plain string match on the datastore MoRef value and the path; "a/b" and "a/b/" count as
      // different folders, and in that case nothing is recreated.
      boolean hasTestImageFolderBeenDeleted = location.getDatastore().getValue().equals(previousImageFolder.getDatastore().getValue()) &&
                                              location.getPath().equals(previousImageFolder.getPath());
      if (hasTestImageFolderBeenDeleted) {
         // The test image revert removed this directory - recreate it
         try {
            makeDirectory(location);
         } catch (Exception ex) {
            // Do not fail the image creation if the folder cannot be created.
            // Just log warning and continue
            log.warn("Failed to recreate folder removed by test bubble image reversal.", ex);
         }
      }
   }

   /**
    * Creates the folder through the local VC FileManager. The datastore path is formatted and the
    * datastore's datacenter is resolved first, and parent folders are created as well. Any
    * FileManager failure is wrapped in ExecutionException.
    */
   private void makeDirectory(DatastorePath location)
      throws HmsException, ExecutionException {

      ManagedObjectReference fileManagerRef =
         ((VcConnectionContext)getLocalVcView().getConnectionContext()).getSic().getFileManager();
      FileManager fileManager = (FileManager)getLocalVcView().createStub(FileManager.class, fileManagerRef);
      String folderName = PathHelper.formatDatastorePath(getLocalVcView(),
                                                         location.getDatastore(),
                                                         location.getPath(),
                                                         null);
      ManagedObjectReference datacenterRef =
         DatastoreHelper.getDatacenter(getLocalVcView(), location.getDatastore().getValue());
      try {
         fileManager.makeDirectory(folderName, datacenterRef, true);
      } catch (Exception e) {
         throw new ExecutionException(e);
      }
   }

   /**
    * Throws ImageAlreadyExistsFault, carrying the existing image, when the local store already
    * holds an image for this group.
    */
   private void checkForExistingImage(SecondaryGroupEntity groupEntity) throws ImageAlreadyExistsFault {
      // There is only one image per group
      GroupImageEntity image = imageSynchronizer.findByGroupMoId(groupEntity.getMoValue());
      if (image != null) {
         MoRef groupRef = new MoRef(Group.class, groupEntity.getMoValue());
         ImageAlreadyExistsFault imageFault = new ImageAlreadyExistsFault();
         imageFault.setGroup(groupRef);
         imageFault.setImage(GroupImageEntityToVmodlConverter.toVmodl(image));
         String msg = "Can not create image for group with MOID: '" + groupEntity.getMoValue() +
            "' because another image exist";
         log.warn(msg);
         imageFault.setMessage(msg);
         throw imageFault;
      }
   }

   /**
    * Reverts the group's current image only when it is a test bubble image, and returns that
    * image's folder so createImage can recreate it. It returns null when there is no image or when
    * the image is a failover image; a failover image is left in place, so the later existence
    * check rejects the create.
    */
   private DatastorePath removeExistingTestImage(SecondaryGroupEntity groupEntity,
                                                 HbrServerView hbrView,
                                                 ReplicationGroup hbrGroup)
      throws Exception {

      GroupImageEntity groupImage = imageSynchronizer.findByGroupMoId(groupEntity.getMoValue());

      if (groupImage == null) {
         return null;
      }

      DatastorePath imageLocation = null;
      /*
       * Get the location of the previous test image in order
       * to recreate it if deleted by test bubble image revert
       */
      if (groupImage.isTestBubbleImage()) {
         log.trace("Reverting test image before creating failover image for group:" + groupEntity.getName());
         try {
            // A test image should never be committed, so CannotRevertCommittedImage here is
            // reported as an HmsRuntimeFault.
            destroyHbrServerImageInternal(groupEntity.getMoValue(), groupImage, hbrView, hbrGroup);
         } catch (CannotRevertCommittedImage e) {
            String message = "Unexpected revert error for test-bubble image: " + e.getMessage();
            log.error(message, e);
            HmsRuntimeFault fault = new HmsRuntimeFault();
            fault.setMessage(message);
            throw fault;
         }
         log.trace("Test image for group:" + groupEntity.getName() + " reverted successfully.");
         // keep the previous image location here in order to recreate the folder deleted by VRS
         assert(groupImage.getVmImages() != null);
         // The folder is rebuilt from the first VM image's ident spec: its datastore UUID is
         // resolved within the datacenter that owns the image's datastore MoId.
         VirtualMachineImageEntity vmImageEntity = groupImage.getVmImages().get(0);
         String datastoreUuid = vmImageEntity.getIdentSpecDatastoreUuid();
         String dataastorePath = vmImageEntity.getIdentSpecPathName();
         ManagedObjectReference datacenterRef = datastoreInfoMap.getParentDatacenter(vmImageEntity.getDatastoreMoId());
         ManagedObjectReference diskImageDsRef = datastoreInfoMap.lookupDatastore(datastoreUuid, datacenterRef);
         assert(diskImageDsRef != null);
         imageLocation = new DatastorePath(diskImageDsRef, dataastorePath, null);
      }
      return imageLocation;
   }

   /**
    * Reverts the group's image with the VR server and group ids taken from the spec, not from a
    * group entity. It fails with ImageNotFoundFault when no local image record exists.
    */
   @Override
   public void destroyHbrServerImage(RevertImageSpec spec)
      throws Exception {

      String groupMoId = spec.getGroupMoId();
      GroupImageEntity groupImageEntity = imageSynchronizer.findByGroupMoId(groupMoId);
      if (groupImageEntity == null) {
         throw new ImageNotFoundFault();
      }
      HbrServerView hbrView = getHbrAdminView(spec.getHbrServerUuid());
      ManagedObjectReference moRef = new MoRef(ReplicationGroup.class, spec.getHbrGroupId());
      ReplicationGroup hbrGroup = (ReplicationGroup)hbrView.createStub(ReplicationGroup.class, moRef);

      destroyHbrServerImageInternal(groupMoId, groupImageEntity, hbrView, hbrGroup);
   }

   /**
    * Reverts the image on HBR, then deletes the local record. The local record is removed only
    * after the revert task succeeds, so a failed revert leaves both sides as they were.
    * InvalidImageState means the image is committed or being committed, and it becomes
    * CannotRevertCommittedImage.
    */
   private void destroyHbrServerImageInternal(String groupMoId,
                                              GroupImageEntity groupImageEntity,
                                              HbrServerView hbrView,
                                              ReplicationGroup hbrGroup)
      throws Exception {

      try {
         ManagedObjectReference hbrTaskRef = hbrGroup.revertImage(new MoRef(GroupImage.class,
                                                                            groupImageEntity.getHbrGroupImageMoId()),
                                                                  null);
         HbrTaskMonitor.waitForHbrTask(hbrView, hbrTaskRef, "Revert image");
      } catch (InvalidImageState state) {
         CannotRevertCommittedImage fault = new CannotRevertCommittedImage();
         fault.setGroupMoId(groupMoId);
         fault.setImage(GroupImageEntityToVmodlConverter.toVmodl(groupImageEntity));
         fault.setMessage("Can not revert image for replica group '" +
                          groupMoId + "' - it has already been committed or in the middle of a commit.");
         throw fault;
      }
      // Remove image data in HMS local store
      imageSynchronizer.removeByGroupMoId(groupMoId);
   }

   /**
    * Commits the group to its failover image. Each check runs in turn: the group must not already
    * be committed, an image must exist, and it must not be a test image. Then the HBR commit task
    * runs; its VM images drive the disk unscheduling and the local VM image records before the
    * group is marked committed.
    */
   @Override
   public GroupImageEntity commitToImage(SecondaryGroupEntity groupEntity,
                                  String imageId,
                                  boolean consolidateDisks)
      throws Exception {

      String groupId = groupEntity.getMoValue();

      if (groupEntity.getCommittedImage() != null) {
         String msg = "The group is already committed to image.";
         log.warn(msg);
         GroupCommittedToImage fault = new GroupCommittedToImage();
         fault.setMessage(msg);
         throw fault;
      }

      GroupImageEntity groupImageEntity = imageSynchronizer.findByGroupMoId(groupId);
      if (groupImageEntity == null) {
         throw new ImageNotFoundFault();
      }

      if (groupImageEntity.isTestBubbleImage()) {
          throw new HmsException("Can not commit test image group '" + groupId + "'");
      }

      String hbrSrvImageMoid = groupImageEntity.getHbrGroupImageMoId();

      // A local image without an HBR image MoId cannot be committed and ends in HmsException.
      if (hbrSrvImageMoid != null) {
         HbrServerView hbrView = getHbrAdminView(groupEntity.getHbrServer().getUuid());
         ManagedObjectReference hbrSrvGroupRef = new MoRef(ReplicationGroup.class, groupEntity.getHbrServerGroupId());
         ReplicationGroup hbrSrvGroup = (ReplicationGroup)hbrView.createStub(ReplicationGroup.class, hbrSrvGroupRef);

         ManagedObjectReference hbrSrvGrpImageRef = new MoRef(GroupImage.class, hbrSrvImageMoid);

         ManagedObjectReference hbrTaskRef = hbrSrvGroup.commitToImage(hbrSrvGrpImageRef, consolidateDisks);

         VirtualMachineImage[] vmImages =
            (VirtualMachineImage[])HbrTaskMonitor.waitForHbrTask(hbrView, hbrTaskRef, "Commit to image");

         // Clean host based replicated disks mappings
         if (groupEntity.getHbrServer().isHostBased()) {
            hbrBrokerService.deleteServerMappings(groupId);
         }

         // Disks that are part of the committed image must not be removed,
         // so take them off the removal queue.
         unscheduleHbrDisksForRemoval(vmImages);

         // A CannotDetermineDatastore failure is logged but not rethrown, so the group is still
         // marked committed even if its VM images were not stored.
         try {
            List<VirtualMachineImageEntity> vmImageEntities = hbrVirtualMachineImageConverter.fromVmodl(
                  vmImages, groupEntity, groupImageEntity);

            groupImageEntity.setVmImages(vmImageEntities);
            imageSynchronizer.updateVmImages(vmImageEntities, groupImageEntity);
         } catch (CannotDetermineDatastore e) {
            log.error("Failed to find datastores after committing image " + groupImageEntity.getId(), e);
         }
         markAndUpdateGroupStatus(groupId, groupImageEntity);
         return groupImageEntity;
      } else {
         throw new HmsException("Unable to find VR Server image for group '" + groupId + "'");
      }
   }

   /**
    * Reloads the group by MoId instead of using the caller's entity, sets its committed image and
    * recomputes its status. It throws ManagedObjectNotFound if the group has vanished.
    */
   @Transactional
   private void markAndUpdateGroupStatus(String groupMoId, GroupImageEntity groupImageEntity) {
      SecondaryGroupEntity groupEntity = secondaryGroupRepository.find(groupMoId);
      if (groupEntity == null) {
         ManagedObjectNotFound monf = new ManagedObjectNotFound();
         monf.setObj(new MoRef(Group.class, groupMoId));
         monf.setMessage("HMS Group managed object '" + groupMoId + "' not found");
         throw monf;
      }

      groupEntity.setCommittedImage(groupImageEntity);
      statusCalculator.calculateAndUpdateGroupStatus(groupEntity);
   }

   /**
    * Any failure looking up the server in the registry is wrapped in HmsException.
    */
   private HbrServerView getHbrAdminView(UUID hbrServerUuid) throws HmsException {
      HbrServer hbrServer = null;
      try {
         hbrServer = serverRegistry.getHbrServer(hbrServerUuid);
      } catch (Exception e) {
         throw new HmsException("Unable to find the required VR Server", e);
      }
      return (HbrServerView)hbrServer.getAdminView();
   }

   /**
    * Resolves the local VC user view used for datastore UUIDs, datacenters and FileManager calls,
    * and wraps lookup errors in HmsException.
    */
   private VcServerView getLocalVcView() throws HmsException {
      VcServerView vcView = null;
      try {
         VcServer vcServer = serverRegistry.getLocalVcServer();
         vcView = (VcServerView) vcServer.getVcUserView();
      } catch (Exception e) {
         throw new HmsException("Error getting local VC view", e);

      }
      return vcView;
   }

   /**
    * A disk scheduled for removal has an HbrDiskEntity row, so deleting that row unschedules it.
    * This protects every disk of every committed VM image from removal.
    */
   @Transactional
   void unscheduleHbrDisksForRemoval(VirtualMachineImage[] vmImages) {
      if (vmImages == null) {
         // The returned images can be null
         return;
      }
      for (VirtualMachineImage vmImage : vmImages) {

        DiskImage[] disks = vmImage.getDisks();
        if (disks == null) {
           // No disks in this image - continue with next vm image
           continue;
        }
        for (DiskImage diskImage : disks) {
           /*
            * This disk has been marked as committed.
            * Remove it from the list of pending for garbage collection disks.
            */
           String replicatedDiskId = diskImage.getDiskIdent().getId();
           log.debug("UnscheduleHbrDisksForRemoval: Disk Image being processed with disk Ident: " + diskImage.getDiskIdent());
           try {
              // The catch treats NoResultException as "never scheduled", so only scheduled disks
              // cause a delete.
              HbrDiskEntity hbrDiskEntity = hbrDiskRepository.findByReplicationId(replicatedDiskId);
              hbrDiskRepository.remove(hbrDiskEntity);
              log.debug("Successfully unscheduled from queue for removal HBRsrv disk '" +
                               replicatedDiskId + "' - it is part of committed image.");
           } catch (NoResultException e) {
              // The disk was never scheduled for removal - nothing to do
              log.debug("Disk " + replicatedDiskId + " was not previously scheduled for removal.");
           }
        }
      }
   }
}
