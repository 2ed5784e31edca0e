/* Stand-in for the remote-call runtime's type system: a named, typed member of a data object or managed object. */
package com.vmware.vim.vmomi.core.types;

public interface VmodlField {
   String getName();

   VmodlType getType();

   /** For reference-valued members, the managed object type referred to (or null). */
   VmodlType getManagedObjectType();
}
