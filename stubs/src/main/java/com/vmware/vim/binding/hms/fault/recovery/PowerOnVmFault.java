/*
 * Stand-in for one of the replication server API's recovery faults: PowerOnVmFault,
 * a fault (exception) bean with the properties its callers read and set; serialises with Jackson.
 */
package com.vmware.vim.binding.hms.fault.recovery;

import com.vmware.vim.binding.hms.fault.HmsMethodFault;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class PowerOnVmFault extends HmsMethodFault {
   private static final long serialVersionUID = 1L;

   private ManagedObjectReference vm;
   private String vmName;

   public PowerOnVmFault() {
   }

   public PowerOnVmFault(String message, ManagedObjectReference vm, String vmName) {
      setOriginalMessage(message);
      setMessage(message);
      this.vm = vm;
      this.vmName = vmName;
   }

   public ManagedObjectReference getVm() {
      return vm;
   }

   public void setVm(ManagedObjectReference vm) {
      this.vm = vm;
   }

   public String getVmName() {
      return vmName;
   }

   public void setVmName(String vmName) {
      this.vmName = vmName;
   }
}
