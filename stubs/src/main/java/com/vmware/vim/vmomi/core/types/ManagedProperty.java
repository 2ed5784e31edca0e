/* Stand-in for the remote-call runtime's type system: a property of a managed object, read through its accessor method. */
package com.vmware.vim.vmomi.core.types;

public interface ManagedProperty extends VmodlField {
   ManagedMethod getAccessor();
}
