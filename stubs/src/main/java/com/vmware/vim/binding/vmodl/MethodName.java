/* Stand-in for the API's method-name value (the wsdl name of a method). */
package com.vmware.vim.binding.vmodl;

import java.util.Objects;

public class MethodName implements java.io.Serializable {
   private static final long serialVersionUID = 1L;

   private String name;

   public MethodName() {
   }

   public MethodName(String name) {
      this.name = name;
   }

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   @Override
   public boolean equals(Object obj) {
      return obj instanceof MethodName && Objects.equals(name, ((MethodName) obj).getName());
   }

   @Override
   public int hashCode() {
      return Objects.hashCode(name);
   }

   @Override
   public String toString() {
      return name;
   }
}
