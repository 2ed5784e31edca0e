/* Stand-in for the virtualization API binding type ext.ManagedByInfo: data object (plain bean) */

package com.vmware.vim.binding.vim.ext;

public class ManagedByInfo {
   public String extensionKey;
   public String type;
   public String getExtensionKey() { return extensionKey; }
   public void setExtensionKey(String extensionKey) { this.extensionKey = extensionKey; }
   public String getType() { return type; }
   public void setType(String type) { this.type = type; }
}
