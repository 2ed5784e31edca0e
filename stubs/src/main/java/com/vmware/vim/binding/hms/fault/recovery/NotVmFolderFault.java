/*
 * Stand-in for one of the replication server API's recovery faults: NotVmFolderFault,
 * a fault (exception) bean with the properties its callers read and set; serialises with Jackson.
 */
package com.vmware.vim.binding.hms.fault.recovery;

import com.vmware.vim.binding.hms.fault.HmsMethodFault;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class NotVmFolderFault extends HmsMethodFault {
   private static final long serialVersionUID = 1L;

   private ManagedObjectReference folder;

   public NotVmFolderFault() {
   }

   public NotVmFolderFault(String message, ManagedObjectReference folder) {
      setOriginalMessage(message);
      setMessage(message);
      this.folder = folder;
   }

   public ManagedObjectReference getFolder() {
      return folder;
   }

   public void setFolder(ManagedObjectReference folder) {
      this.folder = folder;
   }
}
