/*
 * Stand-in for one of the replication server API's storage-DRS move faults: MoveAlreadyInProgress,
 * a fault (exception) bean with the properties its callers read and set; serialises with Jackson.
 */
package com.vmware.vim.binding.hms.sdrs.fault;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class MoveAlreadyInProgress extends SdrsFault {
   private static final long serialVersionUID = 1L;

   private ManagedObjectReference taskInProgress;

   public MoveAlreadyInProgress() {
   }

   public MoveAlreadyInProgress(String message, ManagedObjectReference taskInProgress) {
      setOriginalMessage(message);
      setMessage(message);
      this.taskInProgress = taskInProgress;
   }

   public ManagedObjectReference getTaskInProgress() {
      return taskInProgress;
   }

   public void setTaskInProgress(ManagedObjectReference taskInProgress) {
      this.taskInProgress = taskInProgress;
   }
}
