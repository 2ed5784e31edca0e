/* Stand-in for the API's key/value pair with a value of any type. */
package com.vmware.vim.binding.vmodl;

public class KeyAnyValue implements java.io.Serializable {
   private static final long serialVersionUID = 1L;

   public String key;
   public Object value;

   public KeyAnyValue() {
   }

   public KeyAnyValue(String key, Object value) {
      this.key = key;
      this.value = value;
   }

   public String getKey() {
      return key;
   }

   public void setKey(String key) {
      this.key = key;
   }

   public Object getValue() {
      return value;
   }

   public void setValue(Object value) {
      this.value = value;
   }
}
