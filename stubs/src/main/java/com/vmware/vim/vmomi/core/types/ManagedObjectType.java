/* Stand-in for the remote-call runtime's type system: a managed object type: its methods and properties. */
package com.vmware.vim.vmomi.core.types;

public interface ManagedObjectType extends VmodlType {
   ManagedMethod[] getMethods();

   ManagedMethod getMethod(String name);

   ManagedProperty[] getManagedProperties();

   ManagedProperty getManagedProperty(String name);
}
