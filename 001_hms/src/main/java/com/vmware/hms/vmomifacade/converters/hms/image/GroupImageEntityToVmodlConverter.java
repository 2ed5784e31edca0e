/*
 * Builds a GroupImage from a stored group image record, carrying its id, timestamp, test and
 * point-in-time flags and group instance id. Its VM image, if present, is converted by
 * VirtualMachineImageEntityToVmodlConverter.
 */
package com.vmware.hms.vmomifacade.converters.hms.image;

import com.vmware.hms.db.entities.GroupImageEntity;
import com.vmware.hms.db.entities.VirtualMachineImageEntity;
import com.vmware.vim.binding.hms.GroupImage;
import com.vmware.vim.binding.hms.VirtualMachineImage;

import java.util.List;

/**
 * Converts GroupImageEntity to GroupImage
 * @see GroupImage
 */
public class GroupImageEntityToVmodlConverter {
   /**
    * Converts GroupImageEntity to corresponding vmodl type.
    * The reference for group is not filled.
    */
   public static GroupImage toVmodl(GroupImageEntity groupImageEntity) {
      if (groupImageEntity == null) {
         return null;
      }
      VirtualMachineImage[] vms = null;
      List<VirtualMachineImageEntity> vmImageEntities = groupImageEntity.getVmImages();
      if (vmImageEntities != null) {
         // Only the first VM image is converted; the assertion, checked only when assertions are
         // enabled, expects exactly one, and an empty list makes get(0) throw.
         assert vmImageEntities.size() == 1;
         VirtualMachineImageEntity vm = vmImageEntities.get(0);
         if (vm != null) {
            vms = new VirtualMachineImage[] { VirtualMachineImageEntityToVmodlConverter.toVmodl(vm) };
         }
      }
      // vms stays null when the list or its first entry is null; the last argument is always
      // false.
      return new GroupImage(groupImageEntity.getId(), groupImageEntity.getTimestamp(), groupImageEntity.isTestBubbleImage(),
                            groupImageEntity.isSnapshotPITImages(), vms, groupImageEntity.getGroupInstanceId(), false);
   }
}
