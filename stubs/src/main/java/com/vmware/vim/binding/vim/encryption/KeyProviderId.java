/* Stand-in for the virtualization API binding type encryption.KeyProviderId: data object (plain bean) */

package com.vmware.vim.binding.vim.encryption;

public class KeyProviderId {
   public String id;
   public KeyProviderId() { }
   public KeyProviderId(String id) { this.id = id; }
   public String getId() { return id; }
   public void setId(String id) { this.id = id; }
}
