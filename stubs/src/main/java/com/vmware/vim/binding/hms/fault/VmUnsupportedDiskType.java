/*
 * Stand-in for one of the replication server API's faults: VmUnsupportedDiskType,
 * a fault (exception) bean with the properties its callers read and set; serialises with Jackson.
 */
package com.vmware.vim.binding.hms.fault;

public class VmUnsupportedDiskType extends HmsMethodFault {
   private static final long serialVersionUID = 1L;

   private String vmMoId;
   private String vmName;
   private String diskType;
   private int diskKey;

   public VmUnsupportedDiskType() {
   }

   public VmUnsupportedDiskType(String message, String vmMoId, String vmName, String diskType, int diskKey) {
      setOriginalMessage(message);
      setMessage(message);
      this.vmMoId = vmMoId;
      this.vmName = vmName;
      this.diskType = diskType;
      this.diskKey = diskKey;
   }

   public String getVmMoId() {
      return vmMoId;
   }

   public void setVmMoId(String vmMoId) {
      this.vmMoId = vmMoId;
   }

   public String getVmName() {
      return vmName;
   }

   public void setVmName(String vmName) {
      this.vmName = vmName;
   }

   public String getDiskType() {
      return diskType;
   }

   public void setDiskType(String diskType) {
      this.diskType = diskType;
   }

   public int getDiskKey() {
      return diskKey;
   }

   public void setDiskKey(int diskKey) {
      this.diskKey = diskKey;
   }
}
