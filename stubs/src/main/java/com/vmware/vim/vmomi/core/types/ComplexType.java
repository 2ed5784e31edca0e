/* Stand-in for the remote-call runtime's type system: a data object or fault type with its properties. */
package com.vmware.vim.vmomi.core.types;

public interface ComplexType extends VmodlType {
   ComplexTypeField[] getProperties();

   ComplexTypeField getProperty(String name);

   boolean isA(ComplexType other);
}
