/* Stand-in for the remote-call runtime's type system: an array type. */
package com.vmware.vim.vmomi.core.types;

public interface VmodlArrayType extends VmodlType {
   VmodlType getComponentType();
}
