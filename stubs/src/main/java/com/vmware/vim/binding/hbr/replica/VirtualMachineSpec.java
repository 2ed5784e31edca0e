/* Stand-in for the replication (HBR) server's generated API: VirtualMachineSpec, written from its uses in this project. */
package com.vmware.vim.binding.hbr.replica;

public class VirtualMachineSpec {
   public DiskSpec[] replicatedDisks;
   public IdentSpec virtualMachineIdent;

   public DiskSpec[] getReplicatedDisks() {
      return replicatedDisks;
   }
   public void setReplicatedDisks(DiskSpec[] replicatedDisks) {
      this.replicatedDisks = replicatedDisks;
   }
   public IdentSpec getVirtualMachineIdent() {
      return virtualMachineIdent;
   }
   public void setVirtualMachineIdent(IdentSpec virtualMachineIdent) {
      this.virtualMachineIdent = virtualMachineIdent;
   }
}
