/*
 * Builds a GroupImageEntity for a secondary group from an HBR Server group image, either from a
 * GroupImage object or from the same data passed as separate values. Both overloads copy the
 * timestamp, test bubble and PIT flags and the HBR instance id. Both take the HBR server UUID and
 * HMS group moid from the group entity. The entity id is derived through IdGenerator from the
 * group image moref value, and the group instance id from the HBR instance id. VM images are then
 * converted by HbrVirtualMachineImageConverter, which receives the new group image so each VM
 * image links back to it.
 */
package com.vmware.hms.vmomifacade.converters.hbr.image;

import com.vmware.hms.db.entities.GroupImageEntity;
import com.vmware.hms.db.entities.SecondaryGroupEntity;
import com.vmware.hms.db.entities.VirtualMachineImageEntity;
import com.vmware.hms.util.IdGenerator;
import com.vmware.vim.binding.hbr.replica.GroupImage;
import com.vmware.vim.binding.hbr.replica.VirtualMachineImage;
import com.vmware.vim.binding.hms.fault.CannotDetermineDatastore;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class HbrGroupImageConverter {
   /**
    * Converts the group's VM images and, through it, their config files and disks.
    */
   @Autowired
   private HbrVirtualMachineImageConverter hbrVirtualMachineImageConverter;

   /**
    * This is the old method to generate the Image from an HBR Server
    * group image.
    */
   @Deprecated
   public GroupImageEntity fromVmodl(GroupImage hbrSrvImage, SecondaryGroupEntity groupEntity) throws CannotDetermineDatastore {
      GroupImageEntity imageEntity = new GroupImageEntity();
      imageEntity.setTimestamp(hbrSrvImage.getTimestamp());
      imageEntity.setTestBubbleImage(hbrSrvImage.isTestBubble());
      imageEntity.setSnapshotPITImages(hbrSrvImage.isSnapshotPITImages());
      // The server UUID comes from the group's HBR server, so groupEntity must have one set.
      imageEntity.setHbrServerUUID(groupEntity.getHbrServer().getUuid());
      imageEntity.setHbrServerInstanceId(hbrSrvImage.getInstanceId());
      imageEntity.setHbrGroupImageMoId(hbrSrvImage._getRef().getValue());
      imageEntity.setHmsGroupMoId(groupEntity.getMoValue());

      // Both ids are derived from HBR identifiers rather than read from the image: one from the
      // moref value and one from the instance id.
      imageEntity.setId(IdGenerator.getInstance().generateGroupImageID(hbrSrvImage._getRef().getValue()));
      imageEntity.setGroupInstanceId(IdGenerator.getInstance().generateGroupInstanceID(hbrSrvImage.getInstanceId()));

      // The parent is passed in before its VM image list is set so the child entities can
      // reference it. The result is null when the group image reports no VMs.
      List<VirtualMachineImageEntity> vmImageEntities = hbrVirtualMachineImageConverter.fromVmodl(hbrSrvImage.getVirtualMachines(),
               groupEntity, imageEntity);
      imageEntity.setVmImages(vmImageEntities);

      return imageEntity;
   }

   /**
    * Creates a new GroupImageEntity
    */
   public GroupImageEntity fromVmodl(SecondaryGroupEntity groupEntity,
            ManagedObjectReference groupImageRef,
            String timestamp,
            boolean isTestBubble,
            boolean isSnapshotPITImages,
            String instanceId,
            VirtualMachineImage[] virtualMachines) throws CannotDetermineDatastore {
      GroupImageEntity imageEntity = new GroupImageEntity();
      imageEntity.setTimestamp(timestamp);
      imageEntity.setTestBubbleImage(isTestBubble);
      imageEntity.setSnapshotPITImages(isSnapshotPITImages);
      // As in the overload above, groupEntity must have an HBR server or this line throws.
      imageEntity.setHbrServerUUID(groupEntity.getHbrServer().getUuid());
      imageEntity.setHbrServerInstanceId(instanceId);
      imageEntity.setHbrGroupImageMoId(groupImageRef.getValue());
      imageEntity.setHmsGroupMoId(groupEntity.getMoValue());

      imageEntity.setId(IdGenerator.getInstance().generateGroupImageID(groupImageRef.getValue()));
      imageEntity.setGroupInstanceId(IdGenerator.getInstance().generateGroupInstanceID(
               instanceId));

      // May throw CannotDetermineDatastore while resolving VM or disk datastores, in which case no
      // entity is returned.
      List<VirtualMachineImageEntity> vmImageEntities =
               hbrVirtualMachineImageConverter.fromVmodl(virtualMachines, groupEntity, imageEntity);

      imageEntity.setVmImages(vmImageEntities);

      return imageEntity;
   }
}
