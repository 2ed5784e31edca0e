/* Stand-in for the virtualization API binding type host.SoftwarePackage: data object (plain bean) */

package com.vmware.vim.binding.vim.host;

public class SoftwarePackage {
   public String name;
   public String version;
   public String getName() { return name; }
   public void setName(String name) { this.name = name; }
   public String getVersion() { return version; }
   public void setVersion(String version) { this.version = version; }
}
