/* Stand-in for the replication server's generated API (hms): VmReplicationCapability, written from its uses in this project. */
package com.vmware.vim.binding.hms;

/**
 * Holds a VM's replication limits and a quiesce-mode string; in this stub QuiesceMode has only the
 * constant none.
 */
public class VmReplicationCapability {
   public boolean compressionSupported;
   public long maxRpo;
   public long maxSourceDiskSizeBytesSupported;
   public long minRpoScaleOut;
   public String quiesceModeSupported;

   public VmReplicationCapability() {
   }

   public VmReplicationCapability(String quiesceModeSupported, boolean compressionSupported, long maxSourceDiskSizeBytesSupported, long minRpoScaleOut, long maxRpo) {
      this.quiesceModeSupported = quiesceModeSupported;
      this.compressionSupported = compressionSupported;
      this.maxSourceDiskSizeBytesSupported = maxSourceDiskSizeBytesSupported;
      this.minRpoScaleOut = minRpoScaleOut;
      this.maxRpo = maxRpo;
   }

   public boolean isCompressionSupported() {
      return compressionSupported;
   }
   public void setCompressionSupported(boolean compressionSupported) {
      this.compressionSupported = compressionSupported;
   }
   public long getMaxRpo() {
      return maxRpo;
   }
   public void setMaxRpo(long maxRpo) {
      this.maxRpo = maxRpo;
   }
   public long getMaxSourceDiskSizeBytesSupported() {
      return maxSourceDiskSizeBytesSupported;
   }
   public void setMaxSourceDiskSizeBytesSupported(long maxSourceDiskSizeBytesSupported) {
      this.maxSourceDiskSizeBytesSupported = maxSourceDiskSizeBytesSupported;
   }
   public long getMinRpoScaleOut() {
      return minRpoScaleOut;
   }
   public void setMinRpoScaleOut(long minRpoScaleOut) {
      this.minRpoScaleOut = minRpoScaleOut;
   }
   public String getQuiesceModeSupported() {
      return quiesceModeSupported;
   }
   public void setQuiesceModeSupported(String quiesceModeSupported) {
      this.quiesceModeSupported = quiesceModeSupported;
   }

   public static enum QuiesceMode {
      none;
   }
}
