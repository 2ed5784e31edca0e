/*
 * Stand-in for one of the replication server API's recovery faults: PoolValidationFault,
 * a fault (exception) bean with the properties its callers read and set; serialises with Jackson.
 */
package com.vmware.vim.binding.hms.fault.recovery;

import com.vmware.vim.binding.hms.fault.HmsMethodFault;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class PoolValidationFault extends HmsMethodFault {
   private static final long serialVersionUID = 1L;

   private ManagedObjectReference pool;

   public PoolValidationFault() {
   }

   public PoolValidationFault(String message, ManagedObjectReference pool) {
      setOriginalMessage(message);
      setMessage(message);
      this.pool = pool;
   }

   public ManagedObjectReference getPool() {
      return pool;
   }

   public void setPool(ManagedObjectReference pool) {
      this.pool = pool;
   }
}
