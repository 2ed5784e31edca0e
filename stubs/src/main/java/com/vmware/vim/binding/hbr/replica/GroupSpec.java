/* Stand-in for the replication (HBR) server's generated API: GroupSpec, written from its uses in this project. */
package com.vmware.vim.binding.hbr.replica;

public class GroupSpec {
   public String id;
   public int rpo;
   public VirtualMachineSpec[] vms;

   public String getId() {
      return id;
   }
   public void setId(String id) {
      this.id = id;
   }
   public int getRpo() {
      return rpo;
   }
   public void setRpo(int rpo) {
      this.rpo = rpo;
   }
   public VirtualMachineSpec[] getVms() {
      return vms;
   }
   public void setVms(VirtualMachineSpec[] vms) {
      this.vms = vms;
   }
}
