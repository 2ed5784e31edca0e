/* Stand-in for the storage-policy service's generated API: AboutInfo, written from its uses in this project. */
package com.vmware.vim.binding.pbm;

public class AboutInfo {
   public String instanceUuid;

   public String getInstanceUuid() {
      return instanceUuid;
   }
   public void setInstanceUuid(String instanceUuid) {
      this.instanceUuid = instanceUuid;
   }
}
