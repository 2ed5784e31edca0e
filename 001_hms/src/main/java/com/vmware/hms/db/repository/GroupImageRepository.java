/*
 * Finds, removes and updates group image data keyed by group MoId, without extending the base
 * Repository.
 */
package com.vmware.hms.db.repository;

import com.vmware.hms.db.entities.GroupImageEntity;
import com.vmware.hms.db.entities.VirtualMachineImageEntity;

import java.util.List;

public interface GroupImageRepository {
   public boolean removeByGroupMoId(String groupMoId);

   public GroupImageEntity findByGroupMoId(String groupMoId);
   
   /**
    * Takes the VM image list together with its owning GroupImageEntity.
    */
   public void updateVmImages(List<VirtualMachineImageEntity> vmImages, GroupImageEntity groupImage);
}
