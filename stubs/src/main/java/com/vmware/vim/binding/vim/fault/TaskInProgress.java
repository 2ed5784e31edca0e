/*
 * Stand-in for one of the virtualization manager API's faults: TaskInProgress,
 * a fault (exception) bean with the properties its callers read and set; serialises with Jackson.
 */
package com.vmware.vim.binding.vim.fault;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class TaskInProgress extends VimFault {
   private static final long serialVersionUID = 1L;

   private ManagedObjectReference task;

   public TaskInProgress() {
   }

   public ManagedObjectReference getTask() {
      return task;
   }

   public void setTask(ManagedObjectReference task) {
      this.task = task;
   }
}
