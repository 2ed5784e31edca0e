/*
 * Stand-in for one of the replication server API's faults: LockingFault,
 * a fault (exception) bean with the properties its callers read and set; serialises with Jackson.
 */
package com.vmware.vim.binding.hms.fault;

public class LockingFault extends HmsMethodFault {
   private static final long serialVersionUID = 1L;

   private String lockToken;

   public LockingFault() {
   }

   public LockingFault(String message, String lockToken) {
      setOriginalMessage(message);
      setMessage(message);
      this.lockToken = lockToken;
   }

   public String getLockToken() {
      return lockToken;
   }

   public void setLockToken(String lockToken) {
      this.lockToken = lockToken;
   }
}
