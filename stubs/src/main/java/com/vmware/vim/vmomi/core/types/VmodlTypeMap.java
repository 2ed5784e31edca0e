/* Stand-in for the remote-call runtime's type system: lookup of binding types by class, by wsdl name and by value. */
package com.vmware.vim.vmomi.core.types;

import java.util.List;

public interface VmodlTypeMap {
   VmodlType getVmodlType(Class<?> clazz);

   VmodlType getVmodlType(String wsdlName);

   VmodlType getDynamicVmodlType(Object value);

   ManagedMethod getManagedMethod(String wsdlName);

   List<VmodlType> getVmodlTypes();

   final class Factory {
      private Factory() {
      }

      public static VmodlTypeMap getTypeMap() {
         return VmodlContext.getContext().getVmodlTypeMap();
      }
   }
}
