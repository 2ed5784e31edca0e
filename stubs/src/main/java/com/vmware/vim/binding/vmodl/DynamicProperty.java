/* Stand-in for the API's name/value pair of a property collector result. */
package com.vmware.vim.binding.vmodl;

public class DynamicProperty implements java.io.Serializable {
   private static final long serialVersionUID = 1L;

   public String name;
   public Object val;

   public DynamicProperty() {
   }

   public DynamicProperty(String name, Object val) {
      this.name = name;
      this.val = val;
   }

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public Object getVal() {
      return val;
   }

   public void setVal(Object val) {
      this.val = val;
   }

   @Override
   public String toString() {
      return "(vmodl.DynamicProperty) { name = " + name + ", val = " + val + " }";
   }
}
