/* Stand-in for the replication (HBR) server's generated API: VirtualMachineInstance, written from its uses in this project. */
package com.vmware.vim.binding.hbr.replica;

public class VirtualMachineInstance {
   public String[] configFiles;
   public DiskInstance[] disks;
   public String id;

   public String[] getConfigFiles() {
      return configFiles;
   }
   public void setConfigFiles(String[] configFiles) {
      this.configFiles = configFiles;
   }
   public DiskInstance[] getDisks() {
      return disks;
   }
   public void setDisks(DiskInstance[] disks) {
      this.disks = disks;
   }
   public String getId() {
      return id;
   }
   public void setId(String id) {
      this.id = id;
   }
}
