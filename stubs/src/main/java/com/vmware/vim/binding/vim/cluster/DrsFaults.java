/* Stand-in for the virtualization API binding type cluster.DrsFaults: data object (plain bean) */

package com.vmware.vim.binding.vim.cluster;

/**
 * The public DrsFaults also carries a reason string, which this stub lacks.
 */
public class DrsFaults {
   public com.vmware.vim.binding.vim.cluster.DrsFaults.FaultsByVm[] faultsByVm;
   public com.vmware.vim.binding.vim.cluster.DrsFaults.FaultsByVm[] getFaultsByVm() { return faultsByVm; }
   public void setFaultsByVm(com.vmware.vim.binding.vim.cluster.DrsFaults.FaultsByVm[] faultsByVm) { this.faultsByVm = faultsByVm; }

   public static class FaultsByVm {
      public com.vmware.vim.binding.vmodl.ManagedObjectReference vm;
      public com.vmware.vim.binding.vmodl.MethodFault[] fault;
      public com.vmware.vim.binding.vmodl.ManagedObjectReference getVm() { return vm; }
      public void setVm(com.vmware.vim.binding.vmodl.ManagedObjectReference vm) { this.vm = vm; }
      public com.vmware.vim.binding.vmodl.MethodFault[] getFault() { return fault; }
      public void setFault(com.vmware.vim.binding.vmodl.MethodFault[] fault) { this.fault = fault; }
   }
}
