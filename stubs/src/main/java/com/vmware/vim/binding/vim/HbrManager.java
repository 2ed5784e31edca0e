/* Stand-in for the virtualization API binding type HbrManager: managed object (interface with the calls the code makes) */

package com.vmware.vim.binding.vim;

public interface HbrManager extends com.vmware.vim.binding.vmodl.ManagedObject {
   com.vmware.vim.binding.vmodl.ManagedObjectReference disableReplication(com.vmware.vim.binding.vmodl.ManagedObjectReference vm);
   com.vmware.vim.binding.vmodl.ManagedObjectReference enableReplication(com.vmware.vim.binding.vmodl.ManagedObjectReference vm, com.vmware.vim.binding.vim.vm.ReplicationConfigSpec replicationConfig);
   com.vmware.vim.binding.vmodl.ManagedObjectReference pauseReplication(com.vmware.vim.binding.vmodl.ManagedObjectReference vm);
   com.vmware.vim.binding.vmodl.ManagedObjectReference resumeReplication(com.vmware.vim.binding.vmodl.ManagedObjectReference vm);
   com.vmware.vim.binding.vmodl.ManagedObjectReference reconfigureReplication(com.vmware.vim.binding.vmodl.ManagedObjectReference vm, com.vmware.vim.binding.vim.vm.ReplicationConfigSpec reconfigSpec);
   com.vmware.vim.binding.vim.vm.ReplicationConfigSpec retrieveReplicationConfig(com.vmware.vim.binding.vmodl.ManagedObjectReference vm);
   com.vmware.vim.binding.vmodl.ManagedObjectReference fullSync(com.vmware.vim.binding.vmodl.ManagedObjectReference vm);
   com.vmware.vim.binding.vim.HbrManager.VmReplicationCapability[] queryReplicationCapabilities(com.vmware.vim.binding.vmodl.ManagedObjectReference[] vm);
   com.vmware.vim.binding.vim.HbrManager.ReplicationVmInfo queryReplicationState(com.vmware.vim.binding.vmodl.ManagedObjectReference vm);
   com.vmware.vim.binding.vmodl.ManagedObjectReference startOfflineInstance(com.vmware.vim.binding.vmodl.ManagedObjectReference vm, String instanceId);
   com.vmware.vim.binding.vmodl.ManagedObjectReference stopOfflineInstance(com.vmware.vim.binding.vmodl.ManagedObjectReference vm, String instanceId);
   com.vmware.vim.binding.vmodl.ManagedObjectReference createInstance(com.vmware.vim.binding.vmodl.ManagedObjectReference vm, String instanceId);

   public static class ReplicationVmInfo {
      public String state;
      public String imageId;
      public com.vmware.vim.binding.vim.HbrManager.ReplicationVmInfo.ProgressInfo progressInfo;
      public String getState() { return state; }
      public void setState(String state) { this.state = state; }
      public String getImageId() { return imageId; }
      public void setImageId(String imageId) { this.imageId = imageId; }
      public com.vmware.vim.binding.vim.HbrManager.ReplicationVmInfo.ProgressInfo getProgressInfo() { return progressInfo; }
      public void setProgressInfo(com.vmware.vim.binding.vim.HbrManager.ReplicationVmInfo.ProgressInfo progressInfo) { this.progressInfo = progressInfo; }

      public static enum State {
         none, paused, syncing, idle, active, error;
      }

      public static class ProgressInfo {
         public int progress;
         public long bytesTransferred;
         public long bytesToTransfer;
         public Long checksumTotalBytes;
         public Long checksumComparedBytes;
         public int getProgress() { return progress; }
         public void setProgress(int progress) { this.progress = progress; }
         public long getBytesTransferred() { return bytesTransferred; }
         public void setBytesTransferred(long bytesTransferred) { this.bytesTransferred = bytesTransferred; }
         public long getBytesToTransfer() { return bytesToTransfer; }
         public void setBytesToTransfer(long bytesToTransfer) { this.bytesToTransfer = bytesToTransfer; }
         public Long getChecksumTotalBytes() { return checksumTotalBytes; }
         public void setChecksumTotalBytes(Long checksumTotalBytes) { this.checksumTotalBytes = checksumTotalBytes; }
         public Long getChecksumComparedBytes() { return checksumComparedBytes; }
         public void setChecksumComparedBytes(Long checksumComparedBytes) { this.checksumComparedBytes = checksumComparedBytes; }
      }
   }

   public static class VmReplicationCapability {
      public com.vmware.vim.binding.vmodl.ManagedObjectReference vm;
      public String supportedQuiesceMode;
      public boolean compressionSupported;
      public long maxSupportedSourceDiskCapacity;
      public Long minRpo;
      public com.vmware.vim.binding.vmodl.MethodFault fault;
      public com.vmware.vim.binding.vmodl.ManagedObjectReference getVm() { return vm; }
      public void setVm(com.vmware.vim.binding.vmodl.ManagedObjectReference vm) { this.vm = vm; }
      public String getSupportedQuiesceMode() { return supportedQuiesceMode; }
      public void setSupportedQuiesceMode(String supportedQuiesceMode) { this.supportedQuiesceMode = supportedQuiesceMode; }
      public boolean isCompressionSupported() { return compressionSupported; }
      public void setCompressionSupported(boolean compressionSupported) { this.compressionSupported = compressionSupported; }
      public long getMaxSupportedSourceDiskCapacity() { return maxSupportedSourceDiskCapacity; }
      public void setMaxSupportedSourceDiskCapacity(long maxSupportedSourceDiskCapacity) { this.maxSupportedSourceDiskCapacity = maxSupportedSourceDiskCapacity; }
      public Long getMinRpo() { return minRpo; }
      public void setMinRpo(Long minRpo) { this.minRpo = minRpo; }
      public com.vmware.vim.binding.vmodl.MethodFault getFault() { return fault; }
      public void setFault(com.vmware.vim.binding.vmodl.MethodFault fault) { this.fault = fault; }
   }
}
