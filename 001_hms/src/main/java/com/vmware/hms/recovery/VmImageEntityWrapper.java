/*
 * Wraps the first VM image of a group image and checks whether a given datastore path names that
 * image's VMX file. The expected path is built from three parts: the datastore found through the
 * injected map by the image's datastore UUID and the given datacenter, the image's path name, and
 * the first config file whose name ends in ".vmx".
 */
package com.vmware.hms.recovery;

import com.vmware.hms.db.entities.ConfigFileImageEntity;
import com.vmware.hms.db.entities.GroupImageEntity;
import com.vmware.hms.db.entities.VirtualMachineImageEntity;
import com.vmware.hms.replication.DatastoreInfoMap;
import com.vmware.hms.replication.utils.DiskDifference;
import com.vmware.hms.util.ManagedObjectNameAndReference;
import com.vmware.vim.binding.hms.DatastorePath;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;

@Configurable
public class VmImageEntityWrapper {

   private final static String VMX_CONFIG_FILE_SUFFIX = ".vmx";

   @Autowired
   private DatastoreInfoMap datastoreInfoMap;

   private VirtualMachineImageEntity vmImageEntity;

   /**
    * A null group image leaves the wrapper empty. A group image with an empty VM list makes get(0)
    * throw.
    */
   public VmImageEntityWrapper(GroupImageEntity imageEntity) {
      vmImageEntity = null;
      if (imageEntity != null) {
         // Uses the first VM image of the group image
         vmImageEntity = imageEntity.getVmImages().get(0);
      }
   }

   public boolean isSameVmx(DatastorePath another, ManagedObjectReference dc) {
      return DiskDifference.Calculator.isEqualDataStorePath(another,
            getVmxDatastorePath(dc));
   }

   private DatastorePath getVmxDatastorePath(ManagedObjectReference dc) {
      // An empty wrapper yields a null path, and isSameVmx passes that null on to the path
      // comparison.
      if (vmImageEntity == null) {
         return null;
      }
      ManagedObjectNameAndReference datastore = datastoreInfoMap
            .getDatastoreByUuidAndDatacenter(
                  vmImageEntity.getIdentSpecDatastoreUuid(), dc);
      return new DatastorePath(datastore.getRef(),
            vmImageEntity.getIdentSpecPathName(), getVmxBaseFileName());
   }

   private String getVmxBaseFileName() {
      for (ConfigFileImageEntity cfImageEntity : vmImageEntity
            .getConfigFiles()) {
         if (isVmxConfigFile(cfImageEntity)) {
            return cfImageEntity.getBaseFileName();
         }
      }
      // Null when no config file ends in ".vmx", so the built path then has no base file name.
      return null;
   }

   private boolean isVmxConfigFile(ConfigFileImageEntity configFileEntity) {
      // The suffix check is case-sensitive, so "vm.VMX" is not treated as a VMX file.
      return configFileEntity.getBaseFileName().endsWith(VMX_CONFIG_FILE_SUFFIX);
   }
}
