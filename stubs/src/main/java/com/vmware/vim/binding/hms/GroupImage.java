/* Stand-in for the replication server's generated API (hms): GroupImage, written from its uses in this project. */
package com.vmware.vim.binding.hms;

public class GroupImage {
   public boolean committed;
   public String groupInstanceId;
   public String id;
   public boolean isTestBubbleImage;
   public boolean snapshotPITImages;
   public String timestamp;
   public VirtualMachineImage[] vms;

   public GroupImage() {
   }

   public GroupImage(String id, String timestamp, boolean isTestBubbleImage, boolean snapshotPITImages, VirtualMachineImage[] vms, String groupInstanceId, boolean committed) {
      this.id = id;
      this.timestamp = timestamp;
      this.isTestBubbleImage = isTestBubbleImage;
      this.snapshotPITImages = snapshotPITImages;
      this.vms = vms;
      this.groupInstanceId = groupInstanceId;
      this.committed = committed;
   }

   public boolean isCommitted() {
      return committed;
   }
   public void setCommitted(boolean committed) {
      this.committed = committed;
   }
   public String getGroupInstanceId() {
      return groupInstanceId;
   }
   public void setGroupInstanceId(String groupInstanceId) {
      this.groupInstanceId = groupInstanceId;
   }
   public String getId() {
      return id;
   }
   public void setId(String id) {
      this.id = id;
   }
   public boolean isIsTestBubbleImage() {
      return isTestBubbleImage;
   }
   public void setIsTestBubbleImage(boolean isTestBubbleImage) {
      this.isTestBubbleImage = isTestBubbleImage;
   }
   public boolean isSnapshotPITImages() {
      return snapshotPITImages;
   }
   public void setSnapshotPITImages(boolean snapshotPITImages) {
      this.snapshotPITImages = snapshotPITImages;
   }
   public String getTimestamp() {
      return timestamp;
   }
   public void setTimestamp(String timestamp) {
      this.timestamp = timestamp;
   }
   public VirtualMachineImage[] getVms() {
      return vms;
   }
   public void setVms(VirtualMachineImage[] vms) {
      this.vms = vms;
   }
}
