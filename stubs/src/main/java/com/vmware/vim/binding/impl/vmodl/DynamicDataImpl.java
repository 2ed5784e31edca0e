/* Stand-in for the API's data object base: the dynamic type name and extra dynamic properties
 * that every data object carries. */
package com.vmware.vim.binding.impl.vmodl;

import com.vmware.vim.binding.vmodl.DynamicProperty;

public class DynamicDataImpl implements java.io.Serializable {
   private static final long serialVersionUID = 1L;

   private String dynamicType;
   private DynamicProperty[] dynamicProperty;

   public String getDynamicType() {
      return dynamicType;
   }

   public void setDynamicType(String dynamicType) {
      this.dynamicType = dynamicType;
   }

   public DynamicProperty[] getDynamicProperty() {
      return dynamicProperty;
   }

   public void setDynamicProperty(DynamicProperty[] dynamicProperty) {
      this.dynamicProperty = dynamicProperty;
   }

   @Override
   public String toString() {
      return "(" + getClass().getSimpleName() + ") { dynamicType = " + dynamicType + " }";
   }
}
