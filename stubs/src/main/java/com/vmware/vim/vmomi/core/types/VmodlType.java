/* Stand-in for the remote-call runtime's type system: a binding type as the runtime sees it (kind, wsdl name, Java class). */
package com.vmware.vim.vmomi.core.types;

public interface VmodlType {
   enum Kind {
      BOOL, BYTE, SHORT, INT, LONG, FLOAT, DOUBLE, STRING, DATETIME, ENUM, BINARY, TYPE_NAME,
      METHOD_NAME, PROPERTY_PATH, ANY, VOID, MOREF, ARRAY, DATA_OBJECT, FAULT, MANAGED_OBJECT
   }

   Kind getKind();

   String getWsdlName();

   Class<?> getTypeClass();

   VmodlVersion getVersion();

   /** The wsdl name as a TypeName value (as property specs carry it). */
   com.vmware.vim.binding.vmodl.TypeName getTypeName();
}
