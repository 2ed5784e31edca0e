/* Stand-in for the replication (HBR) server's generated API: DiskSpec, written from its uses in this project. */
package com.vmware.vim.binding.hbr.replica;

public class DiskSpec {
   public String allocationType;
   public Long capacity;
   public String contentId;
   public IdentSpec diskIdent;
   public Boolean useNativeSnapshots;

   public String getAllocationType() {
      return allocationType;
   }
   public void setAllocationType(String allocationType) {
      this.allocationType = allocationType;
   }
   public Long getCapacity() {
      return capacity;
   }
   public void setCapacity(Long capacity) {
      this.capacity = capacity;
   }
   public String getContentId() {
      return contentId;
   }
   public void setContentId(String contentId) {
      this.contentId = contentId;
   }
   public IdentSpec getDiskIdent() {
      return diskIdent;
   }
   public void setDiskIdent(IdentSpec diskIdent) {
      this.diskIdent = diskIdent;
   }
   public Boolean getUseNativeSnapshots() {
      return useNativeSnapshots;
   }
   public Boolean isUseNativeSnapshots() {
      return useNativeSnapshots;
   }
   public void setUseNativeSnapshots(Boolean useNativeSnapshots) {
      this.useNativeSnapshots = useNativeSnapshots;
   }

   public static enum AllocationType {
      thick, thickEagerZeroed, thin;
   }
}
