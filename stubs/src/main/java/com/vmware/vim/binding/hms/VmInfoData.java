/* Stand-in for the replication server's generated API (hms): VmInfoData, written from its uses in this project. */
package com.vmware.vim.binding.hms;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Holds one VM's byte count, percentage share, reference and name.
 */
public class VmInfoData {
   public long bytes;
   public double bytesPercentage;
   public ManagedObjectReference vmMoref;
   public String vmName;

   public long getBytes() {
      return bytes;
   }
   public void setBytes(long bytes) {
      this.bytes = bytes;
   }
   public double getBytesPercentage() {
      return bytesPercentage;
   }
   public void setBytesPercentage(double bytesPercentage) {
      this.bytesPercentage = bytesPercentage;
   }
   public ManagedObjectReference getVmMoref() {
      return vmMoref;
   }
   public void setVmMoref(ManagedObjectReference vmMoref) {
      this.vmMoref = vmMoref;
   }
   public String getVmName() {
      return vmName;
   }
   public void setVmName(String vmName) {
      this.vmName = vmName;
   }
}
