/* Stand-in for the virtualization API binding type KeyValue: data object (plain bean) */

package com.vmware.vim.binding.vim;

public class KeyValue {
   public String key;
   public String value;
   public KeyValue() { }
   public KeyValue(String key, String value) { this.key = key; this.value = value; }
   public String getKey() { return key; }
   public void setKey(String key) { this.key = key; }
   public String getValue() { return value; }
   public void setValue(String value) { this.value = value; }
}
