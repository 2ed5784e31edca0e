/*
 * Stand-in for one of the replication server API's recovery faults: ReconfigureDiskUnexpectedBackingTypeFault,
 * a fault (exception) bean with the properties its callers read and set; serialises with Jackson.
 */
package com.vmware.vim.binding.hms.fault.recovery;

import com.vmware.vim.binding.hms.fault.HmsMethodFault;

public class ReconfigureDiskUnexpectedBackingTypeFault extends HmsMethodFault {
   private static final long serialVersionUID = 1L;

   private int diskKey;
   private String backingPath;
   private String backingType;

   public ReconfigureDiskUnexpectedBackingTypeFault() {
   }

   public ReconfigureDiskUnexpectedBackingTypeFault(String message, int diskKey, String backingPath, String backingType) {
      setOriginalMessage(message);
      setMessage(message);
      this.diskKey = diskKey;
      this.backingPath = backingPath;
      this.backingType = backingType;
   }

   public int getDiskKey() {
      return diskKey;
   }

   public void setDiskKey(int diskKey) {
      this.diskKey = diskKey;
   }

   public String getBackingPath() {
      return backingPath;
   }

   public void setBackingPath(String backingPath) {
      this.backingPath = backingPath;
   }

   public String getBackingType() {
      return backingType;
   }

   public void setBackingType(String backingType) {
      this.backingType = backingType;
   }
}
