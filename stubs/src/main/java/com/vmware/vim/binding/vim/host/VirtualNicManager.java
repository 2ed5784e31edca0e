/* Stand-in for the virtualization API binding type host.VirtualNicManager: managed object (interface with the calls the code makes) */

package com.vmware.vim.binding.vim.host;

public interface VirtualNicManager extends com.vmware.vim.binding.vim.ExtensibleManagedObject {
   com.vmware.vim.binding.vim.host.VirtualNicManager.NetConfig queryNetConfig(String nicType);

   /**
    * Lacks public constants such as vmotion and vsan, so valueOf on those names throws here.
    */
   public static enum NicType {
      vSphereReplication, vSphereReplicationNFC, management;
   }

   public static class NetConfig {
      public String nicType;
      public com.vmware.vim.binding.vim.host.VirtualNic[] candidateVnic;
      public String[] selectedVnic;
      public String getNicType() { return nicType; }
      public void setNicType(String nicType) { this.nicType = nicType; }
      public com.vmware.vim.binding.vim.host.VirtualNic[] getCandidateVnic() { return candidateVnic; }
      public void setCandidateVnic(com.vmware.vim.binding.vim.host.VirtualNic[] candidateVnic) { this.candidateVnic = candidateVnic; }
      public String[] getSelectedVnic() { return selectedVnic; }
      public void setSelectedVnic(String[] selectedVnic) { this.selectedVnic = selectedVnic; }
   }
}
