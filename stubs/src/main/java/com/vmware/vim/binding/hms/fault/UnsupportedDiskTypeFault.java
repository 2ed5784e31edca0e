/*
 * Stand-in for one of the replication server API's faults: UnsupportedDiskTypeFault,
 * a fault (exception) bean with the properties its callers read and set; serialises with Jackson.
 */
package com.vmware.vim.binding.hms.fault;

public class UnsupportedDiskTypeFault extends InvalidSpecFault {
   private static final long serialVersionUID = 1L;

   private int deviceKey;

   public UnsupportedDiskTypeFault() {
   }

   public int getDeviceKey() {
      return deviceKey;
   }

   public void setDeviceKey(int deviceKey) {
      this.deviceKey = deviceKey;
   }
}
