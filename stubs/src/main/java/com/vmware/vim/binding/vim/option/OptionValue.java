/* Stand-in for the virtualization API binding type option.OptionValue: data object (plain bean) */

package com.vmware.vim.binding.vim.option;

public class OptionValue {
   public String key;
   public Object value;
   public OptionValue() { }
   public OptionValue(String key, Object value) { this.key = key; this.value = value; }
   public String getKey() { return key; }
   public void setKey(String key) { this.key = key; }
   public Object getValue() { return value; }
   public void setValue(Object value) { this.value = value; }
}
