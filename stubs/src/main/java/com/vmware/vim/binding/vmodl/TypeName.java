/* Stand-in for the API's type-name value (the wsdl name of a type, as property specs carry it). */
package com.vmware.vim.binding.vmodl;

import java.util.Objects;

public class TypeName implements java.io.Serializable {
   private static final long serialVersionUID = 1L;

   private String name;

   public TypeName() {
   }

   public TypeName(String name) {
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
      return obj instanceof TypeName && Objects.equals(name, ((TypeName) obj).getName());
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
