/* Stand-in for the virtualization API binding type vApp.PropertyInfo: data object (plain bean), one
 * OVF environment property of a VM (numeric key, id, value). */

package com.vmware.vim.binding.vim.vApp;

public class PropertyInfo {
   public int key;
   public String id;
   public String value;
   public int getKey() { return key; }
   public void setKey(int key) { this.key = key; }
   public String getId() { return id; }
   public void setId(String id) { this.id = id; }
   public String getValue() { return value; }
   public void setValue(String value) { this.value = value; }
}
