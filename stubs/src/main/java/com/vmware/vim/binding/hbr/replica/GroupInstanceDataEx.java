/* Stand-in for the replication (HBR) server's generated API: GroupInstanceDataEx, written from its uses in this project. */
package com.vmware.vim.binding.hbr.replica;

public class GroupInstanceDataEx {
   public GroupInstanceDataEx.QuiescedType quiescedType;
   public VirtualMachineInstance[] virtualMachines;

   public GroupInstanceDataEx.QuiescedType getQuiescedType() {
      return quiescedType;
   }
   public void setQuiescedType(GroupInstanceDataEx.QuiescedType quiescedType) {
      this.quiescedType = quiescedType;
   }
   public VirtualMachineInstance[] getVirtualMachines() {
      return virtualMachines;
   }
   public void setVirtualMachines(VirtualMachineInstance[] virtualMachines) {
      this.virtualMachines = virtualMachines;
   }

   public static enum QuiescedType {
      none;
   }
}
