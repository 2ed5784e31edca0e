/*
 * Stand-in for one of the replication server API's faults: DiskCapacityInconsistencyFault,
 * a fault (exception) bean with the properties its callers read and set; serialises with Jackson.
 */
package com.vmware.vim.binding.hms.fault;

public class DiskCapacityInconsistencyFault extends InvalidSpecFault {
   private static final long serialVersionUID = 1L;

   private int deviceKey;
   private long capacityInBytes;
   private long capacityInKB;
   private long remainderInBytes;

   public DiskCapacityInconsistencyFault() {
   }

   public int getDeviceKey() {
      return deviceKey;
   }

   public void setDeviceKey(int deviceKey) {
      this.deviceKey = deviceKey;
   }

   public long getCapacityInBytes() {
      return capacityInBytes;
   }

   public void setCapacityInBytes(long capacityInBytes) {
      this.capacityInBytes = capacityInBytes;
   }

   public long getCapacityInKB() {
      return capacityInKB;
   }

   public void setCapacityInKB(long capacityInKB) {
      this.capacityInKB = capacityInKB;
   }

   public long getRemainderInBytes() {
      return remainderInBytes;
   }

   public void setRemainderInBytes(long remainderInBytes) {
      this.remainderInBytes = remainderInBytes;
   }
}
