/*
 * Stand-in for one of the replication server API's faults: WorkflowAlreadyStartedFault,
 * a fault (exception) bean with the properties its callers read and set; serialises with Jackson.
 */
package com.vmware.vim.binding.hms.fault;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class WorkflowAlreadyStartedFault extends HmsMethodFault {
   private static final long serialVersionUID = 1L;

   private String workflowName;
   private ManagedObjectReference existingTask;

   public WorkflowAlreadyStartedFault() {
   }

   public String getWorkflowName() {
      return workflowName;
   }

   public void setWorkflowName(String workflowName) {
      this.workflowName = workflowName;
   }

   public ManagedObjectReference getExistingTask() {
      return existingTask;
   }

   public void setExistingTask(ManagedObjectReference existingTask) {
      this.existingTask = existingTask;
   }
}
