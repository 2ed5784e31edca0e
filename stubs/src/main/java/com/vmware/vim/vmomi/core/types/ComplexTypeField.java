/* Stand-in for the remote-call runtime's type system: a property of a data object, readable from an instance. */
package com.vmware.vim.vmomi.core.types;

public interface ComplexTypeField extends VmodlField {
   Object get(Object instance) throws Exception;
}
