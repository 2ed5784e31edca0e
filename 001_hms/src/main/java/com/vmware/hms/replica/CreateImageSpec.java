/*
 * Holds the options for creating a replica image of one group as a mutable bean: the constructor
 * takes every option, each field has a getter and a setter, and validate checks the one field that
 * has a limit. The fields line up with the parameters of GroupImageManager.createImage, except
 * that the group instance travels here as an id string rather than as an entity. Call validate
 * after the last setter has run, because the setters do no checking of their own.
 */
package com.vmware.hms.replica;

import com.vmware.hms.util.PathHelper;
import com.vmware.vim.binding.hms.DatastorePath;

public class CreateImageSpec {
   private String groupMoId;
   private String groupInstanceId;
   private boolean testBubbleImage;
   private boolean removeExistingTestImages;
   private boolean snapshotPITImages;
   private boolean disableNics;
   private boolean keepOnlyReplicatedDisks;
   /**
    * Target for the image; it may be null, in which case validate skips the path-length check.
    */
   private DatastorePath location;
   private boolean optimizeReprotect;




   /**
    * Stores every argument as given, with no null or range checks; a null groupMoId or location is
    * accepted here, and of all the fields only location is examined later, by validate.
    */
   public CreateImageSpec(String groupMoId, String groupInstanceId,
         boolean testBubbleImage, boolean removeExistingTestImages,
         boolean snapshotPITImages, boolean disableNics,
         boolean keepOnlyReplicatedDisks, DatastorePath location,
         boolean optimizeReprotect) {
      this.groupMoId = groupMoId;
      this.groupInstanceId = groupInstanceId;
      this.testBubbleImage = testBubbleImage;
      this.removeExistingTestImages = removeExistingTestImages;
      this.snapshotPITImages = snapshotPITImages;
      this.disableNics = disableNics;
      this.keepOnlyReplicatedDisks = keepOnlyReplicatedDisks;
      this.location = location;
      this.optimizeReprotect = optimizeReprotect;
   }




   public String getGroupMoId() {
      return groupMoId;
   }




   public void setGroupMoId(String groupMoId) {
      this.groupMoId = groupMoId;
   }




   public String getGroupInstanceId() {
      return groupInstanceId;
   }




   public void setGroupInstance(String groupInstanceId) {
      this.groupInstanceId = groupInstanceId;
   }




   public boolean isTestBubbleImage() {
      return testBubbleImage;
   }




   public void setTestBubbleImage(boolean testBubbleImage) {
      this.testBubbleImage = testBubbleImage;
   }




   public boolean isRemoveExistingTestImages() {
      return removeExistingTestImages;
   }




   public void setRemoveExistingTestImages(boolean removeExistingTestImages) {
      this.removeExistingTestImages = removeExistingTestImages;
   }




   public boolean isSnapshotPITImages() {
      return snapshotPITImages;
   }




   public void setSnapshotPITImages(boolean snapshotPITImages) {
      this.snapshotPITImages = snapshotPITImages;
   }




   public DatastorePath getLocation() {
      return location;
   }




   public void setLocation(DatastorePath location) {
      this.location = location;
   }




   public boolean isDisableNics() {
      return disableNics;
   }




   public void setDisableNics(boolean disableNics) {
      this.disableNics = disableNics;
   }




   public boolean isKeepOnlyReplicatedDisks() {
      return keepOnlyReplicatedDisks;
   }




   public void setKeepOnlyReplicatedDisks(boolean keepOnlyReplicatedDisks) {
      this.keepOnlyReplicatedDisks = keepOnlyReplicatedDisks;
   }




   public boolean isOptimizeReprotect() {
      return optimizeReprotect;
   }




   public void setOptimizeReprotect(boolean optimizeReprotect) {
      this.optimizeReprotect = optimizeReprotect;
   }




   /**
    * Passes the location's path to PathHelper.validatePathLength with the label "location"; a null
    * location passes without any check, and no other field is validated.
    */
   public void validate() {
      if (getLocation() != null) {
         PathHelper.validatePathLength(getLocation().getPath(), "location");
      }
   }




   @Override
   public String toString() {
      // The buffer starts at 200 characters and simply grows when long ids or a long location need
      // more room; booleans print as true or false, and a null id prints as null.
      StringBuilder sb = new StringBuilder(200);
      sb.append("groupMoId: ").append(groupMoId);
      sb.append("; groupInstanceId: ").append(groupInstanceId);
      sb.append("; testBubbleImage: ").append(testBubbleImage);
      sb.append("; removeExistingTestImages: ").append(removeExistingTestImages);
      sb.append("; snapshotPITImages: ").append(snapshotPITImages);
      sb.append("; disableNics: ").append(disableNics);
      sb.append("; keepOnlyReplicatedDisks: ").append(keepOnlyReplicatedDisks);
      sb.append("; location: ").append(location);
      sb.append("; optimizeReprotect: ").append(optimizeReprotect);

      return sb.toString();
   }

}
