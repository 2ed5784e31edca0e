/* Stand-in for the replication (HBR) server's generated API: VirtualMachineImage, written from its uses in this project. */
package com.vmware.vim.binding.hbr.replica;

public class VirtualMachineImage {
   public ConfigFileImage[] configFiles;
   public DiskImage[] disks;
   public IdentSpec virtualMachineIdent;

   public ConfigFileImage[] getConfigFiles() {
      return configFiles;
   }
   public void setConfigFiles(ConfigFileImage[] configFiles) {
      this.configFiles = configFiles;
   }
   public DiskImage[] getDisks() {
      return disks;
   }
   public void setDisks(DiskImage[] disks) {
      this.disks = disks;
   }
   public IdentSpec getVirtualMachineIdent() {
      return virtualMachineIdent;
   }
   public void setVirtualMachineIdent(IdentSpec virtualMachineIdent) {
      this.virtualMachineIdent = virtualMachineIdent;
   }
}
