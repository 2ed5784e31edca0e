/*
 * Declares the image operations on a replication group: creating an image, committing a group to
 * an image, and destroying the image an HBR server holds.
 */
package com.vmware.hms.replica;

import com.vmware.hms.db.entities.GroupImageEntity;
import com.vmware.hms.db.entities.GroupInstanceEntity;
import com.vmware.hms.db.entities.SecondaryGroupEntity;
import com.vmware.vim.binding.hms.DatastorePath;

public interface GroupImageManager
{
   GroupImageEntity createImage(String groupMoId,
         GroupInstanceEntity groupInstance, boolean testBubbleImage,
         boolean removeExistingTestImages, boolean snapshotPITImages,
         boolean disableNics, boolean keepOnlyReplicatedDisks,
         DatastorePath location, boolean optimizeReprotect) throws Exception;

   GroupImageEntity commitToImage(SecondaryGroupEntity groupEntity,
         String imageId, boolean removeSnapshotOnFailover) throws Exception;

   /**
    * DestroyImageJob calls this after validating the group, with a spec built from that group's
    * entity.
    */
   void destroyHbrServerImage(RevertImageSpec spec) throws Exception;
}
