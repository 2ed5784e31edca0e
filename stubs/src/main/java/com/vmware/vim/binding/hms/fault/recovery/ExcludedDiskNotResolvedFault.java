/*
 * Stand-in for one of the replication server API's recovery faults: ExcludedDiskNotResolvedFault,
 * a fault (exception) bean with the properties its callers read and set; serialises with Jackson.
 */
package com.vmware.vim.binding.hms.fault.recovery;

import com.vmware.vim.binding.hms.fault.HmsMethodFault;

public class ExcludedDiskNotResolvedFault extends HmsMethodFault {
   private static final long serialVersionUID = 1L;

   private int diskKey;

   public ExcludedDiskNotResolvedFault() {
   }

   public ExcludedDiskNotResolvedFault(String message, int diskKey) {
      setOriginalMessage(message);
      setMessage(message);
      this.diskKey = diskKey;
   }

   public int getDiskKey() {
      return diskKey;
   }

   public void setDiskKey(int diskKey) {
      this.diskKey = diskKey;
   }
}
