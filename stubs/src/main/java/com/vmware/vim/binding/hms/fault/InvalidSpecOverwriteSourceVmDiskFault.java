/*
 * Stand-in for one of the replication server API's faults: InvalidSpecOverwriteSourceVmDiskFault,
 * a fault (exception) bean with the properties its callers read and set; serialises with Jackson.
 */
package com.vmware.vim.binding.hms.fault;

public class InvalidSpecOverwriteSourceVmDiskFault extends InvalidSpecFault {
   private static final long serialVersionUID = 1L;

   private int deviceKey;
   private String path;

   public InvalidSpecOverwriteSourceVmDiskFault() {
   }

   public int getDeviceKey() {
      return deviceKey;
   }

   public void setDeviceKey(int deviceKey) {
      this.deviceKey = deviceKey;
   }

   public String getPath() {
      return path;
   }

   public void setPath(String path) {
      this.path = path;
   }
}
