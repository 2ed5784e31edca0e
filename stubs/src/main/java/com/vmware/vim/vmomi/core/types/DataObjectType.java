/* Stand-in for the remote-call runtime's type system: a data object type. */
package com.vmware.vim.vmomi.core.types;

public interface DataObjectType extends ComplexType {
}
