/*
 * Stand-in for one of the replication server API's faults: OperationTimedOut,
 * a fault (exception) bean with the properties its callers read and set; serialises with Jackson.
 */
package com.vmware.vim.binding.hms.fault;

public class OperationTimedOut extends HmsMethodFault {
   private static final long serialVersionUID = 1L;

   private String operationName;

   public OperationTimedOut() {
   }

   public OperationTimedOut(String message, String operationName) {
      setOriginalMessage(message);
      setMessage(message);
      this.operationName = operationName;
   }

   public String getOperationName() {
      return operationName;
   }

   public void setOperationName(String operationName) {
      this.operationName = operationName;
   }
}
