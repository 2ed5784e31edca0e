/*
 * Converts the VM images of an HBR Server group image, built for groups that hold a single
 * secondary VM. The first secondary VM of the group and the first VM image are used. The datastore
 * is resolved from the image's host datastore UUID, the HBR identity and path are copied, and the
 * entity is linked to the VM and group image. Config files are converted locally and disks by
 * HbrDiskImageConverter, both given the new VM image entity as their parent.
 */
package com.vmware.hms.vmomifacade.converters.hbr.image;

import com.vmware.hms.db.entities.ConfigFileImageEntity;
import com.vmware.hms.db.entities.DiskImageEntity;
import com.vmware.hms.db.entities.GroupImageEntity;
import com.vmware.hms.db.entities.SecondaryGroupEntity;
import com.vmware.hms.db.entities.SecondaryVirtualMachineEntity;
import com.vmware.hms.db.entities.VirtualMachineImageEntity;
import com.vmware.hms.replication.DatastoreInfoMap;
import com.vmware.vim.binding.hbr.replica.ConfigFileImage;
import com.vmware.vim.binding.hbr.replica.HostFilePathLocation;
import com.vmware.vim.binding.hbr.replica.VirtualMachineImage;
import com.vmware.vim.binding.hms.fault.CannotDetermineDatastore;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class HbrVirtualMachineImageConverter {
   @Autowired
   private DatastoreInfoMap datastoreInfoMap;

   @Autowired
   private HbrDiskImageConverter hbrDiskImageConverter;

   public List<VirtualMachineImageEntity> fromVmodl(VirtualMachineImage[] vmImages,
                                                    SecondaryGroupEntity groupEntity,
                                                    GroupImageEntity groupImageEntity)
      throws CannotDetermineDatastore {
      // The assert runs only with assertions enabled. Without them, extra secondary VMs are
      // ignored, and an empty list makes the get(0) below throw IndexOutOfBoundsException.
      assert(groupEntity.getSecondaryVirtualMachines() != null &&
             groupEntity.getSecondaryVirtualMachines().size() == 1);

      SecondaryVirtualMachineEntity vmEntity = groupEntity.getSecondaryVirtualMachines().get(0);

      // Remains null, not an empty list, when vmImages is null.
      List<VirtualMachineImageEntity> vmImageEntities = null;
      if (vmImages != null) {
         // Without assertions, any VM images after the first are dropped, and a zero-length array
         // throws ArrayIndexOutOfBoundsException on the next line.
         assert(vmImages.length == 1);

         VirtualMachineImage vmImage = vmImages[0];
         // The cast requires a HostFilePathLocation; any other location type throws
         // ClassCastException.
         HostFilePathLocation vmImageLocation = (HostFilePathLocation)
                  vmImage.getVirtualMachineIdent().getLocation();

         ManagedObjectReference vmImageDsRef = datastoreInfoMap.lookupDatastore(
                  vmImageLocation.getHostDatastoreUUID(), vmEntity.getConfigFilesDatastoreMoid());

         VirtualMachineImageEntity vmImageEntity = new VirtualMachineImageEntity();
         vmImageEntity.setIdentSpecId(vmImage.getVirtualMachineIdent().getId());
         vmImageEntity.setIdentSpecPathName(vmImageLocation.getHostPathname());
         vmImageEntity.setIdentSpecDatastoreUuid(vmImageLocation.getHostDatastoreUUID());
         vmImageEntity.setDatastoreMoId(vmImageDsRef.getValue());
         vmImageEntity.setVm(vmEntity);
         // The storage profile is taken from the HMS VM entity, not from the HBR image.
         vmImageEntity.setStorageProfileId(vmEntity.getStorageProfileId());
         vmImageEntity.setGroupImage(groupImageEntity);

         // Config files and disks are converted with vmImageEntity as their parent, and only
         // afterwards attached to it, so each child references the same instance.
         List<ConfigFileImageEntity> configFileImageEntities = extractConfigFiles(vmImage,
                  vmImageEntity);
         List<DiskImageEntity> diskImageEntities = hbrDiskImageConverter.fromVmodl(
                  vmImage.getDisks(), vmImageEntity, vmEntity);

         vmImageEntity.setConfigFiles(configFileImageEntities);
         vmImageEntity.setDisks(diskImageEntities);
         vmImageEntities = new ArrayList<VirtualMachineImageEntity>(1);
         vmImageEntities.add(vmImageEntity);
      }

      return vmImageEntities;
   }

   /**
    * Returns null when the image lists no config files. Otherwise it creates one entity per config
    * file, in order, copying the base file name and type.
    */
   private static List<ConfigFileImageEntity> extractConfigFiles(VirtualMachineImage vmImage,
                                                                 VirtualMachineImageEntity vmImageEntity) {
      assert(vmImage != null);
      if (vmImage.getConfigFiles() == null) {
         return null;
      }

      List<ConfigFileImageEntity> cfgFileImages =
               new ArrayList<ConfigFileImageEntity>(vmImage.getConfigFiles().length);

      for (ConfigFileImage cfgFileImg : vmImage.getConfigFiles()) {
         ConfigFileImageEntity cfgFileImgEntity = new ConfigFileImageEntity();
         cfgFileImgEntity.setBaseFileName(cfgFileImg.getBaseFileName());
         cfgFileImgEntity.setFileType(cfgFileImg.getType());
         cfgFileImgEntity.setVmImage(vmImageEntity);
         cfgFileImages.add(cfgFileImgEntity);
      }
      return cfgFileImages;
   }
}
