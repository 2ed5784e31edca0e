/*
 * Converts a stored VM image record into a VirtualMachineImage. The public method gathers config
 * file images through the private overload and disk images through
 * DiskImageEntityToVmodlConverter, then combines them with a reference built from the VM's moid,
 * its instance UUID and the storage profile id. All config files share the image's datastore and
 * directory and differ only by base file name.
 */
package com.vmware.hms.vmomifacade.converters.hms.image;

import com.vmware.hms.db.entities.ConfigFileImageEntity;
import com.vmware.hms.db.entities.VirtualMachineImageEntity;
import com.vmware.jvsl.util.MoRef;
import com.vmware.vim.binding.hms.ConfigFileImage;
import com.vmware.vim.binding.hms.DatastorePath;
import com.vmware.vim.binding.hms.DiskImage;
import com.vmware.vim.binding.hms.VirtualMachineImage;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.VirtualMachine;

import java.util.ArrayList;
import java.util.List;

public class VirtualMachineImageEntityToVmodlConverter {
   public static VirtualMachineImage toVmodl(VirtualMachineImageEntity vmImageEntity) {
      if (vmImageEntity == null) {
         return null;
      }
      // The record must carry its VM, since both the reference and the instance UUID come from it;
      // with assertions off, a missing VM fails with a NullPointerException when the result is
      // built.
      assert vmImageEntity.getVm() != null;
      ConfigFileImage[] configFileImages = toVmodl(vmImageEntity.getConfigFiles(),
                                                   vmImageEntity.getDatastoreMoId(),
                                                   vmImageEntity.getIdentSpecPathName());
      DiskImage[] diskImages = DiskImageEntityToVmodlConverter.toVmodl(vmImageEntity.getDisks());
      return new VirtualMachineImage(new MoRef(VirtualMachine.class, vmImageEntity.getVm().getVcVmMoId()),
                                     vmImageEntity.getVm().getInstanceUuid(),
                                     vmImageEntity.getStorageProfileId(),
                                     configFileImages,
                                     diskImages);
   }

   /**
    * Builds one ConfigFileImage per record, in order, each placed at the given datastore and
    * directory under the record's own base file name; null gives null and an empty list a
    * zero-length array.
    */
   private static ConfigFileImage[] toVmodl(List<ConfigFileImageEntity> configFiles,
                                            String imageDatastoreMoId,
                                            String imageIdentSpecPathName) {
      if (configFiles == null) {
         return null;
      }
      List<ConfigFileImage> vmodlConfigFileImages = new ArrayList<>(configFiles.size());
      for (ConfigFileImageEntity configFileImageEntity : configFiles) {
         DatastorePath datastorePath = new DatastorePath(new MoRef(Datastore.class, imageDatastoreMoId),
            imageIdentSpecPathName, configFileImageEntity.getBaseFileName());
         vmodlConfigFileImages.add(new ConfigFileImage(
            configFileImageEntity.getFileType(),
            datastorePath));
      }
      return vmodlConfigFileImages.toArray(new ConfigFileImage[0]);
   }
}
