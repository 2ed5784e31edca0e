/*
 * Stand-in for one of the replication server API's faults: SyncOngoingFault,
 * a fault (exception) bean with the properties its callers read and set; serialises with Jackson.
 */
package com.vmware.vim.binding.hms.fault;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class SyncOngoingFault extends HmsMethodFault {
   private static final long serialVersionUID = 1L;

   private ManagedObjectReference ongoingTask;

   public SyncOngoingFault() {
   }

   public SyncOngoingFault(String message, ManagedObjectReference ongoingTask) {
      setOriginalMessage(message);
      setMessage(message);
      this.ongoingTask = ongoingTask;
   }

   public ManagedObjectReference getOngoingTask() {
      return ongoingTask;
   }

   public void setOngoingTask(ManagedObjectReference ongoingTask) {
      this.ongoingTask = ongoingTask;
   }
}
