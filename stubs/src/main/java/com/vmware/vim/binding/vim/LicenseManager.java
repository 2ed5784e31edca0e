/* Stand-in for the virtualization API binding type LicenseManager: managed object (interface with the calls the code makes) */

package com.vmware.vim.binding.vim;

public interface LicenseManager extends com.vmware.vim.binding.vmodl.ManagedObject {

   public static class LicenseInfo {
      public String editionKey;
      public String getEditionKey() { return editionKey; }
      public void setEditionKey(String editionKey) { this.editionKey = editionKey; }
   }
}
