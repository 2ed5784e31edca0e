/* Stand-in for the remote-call runtime's type system: one API version (namespace and version id), named by a version marker class of the binding. */
package com.vmware.vim.vmomi.core.types;

public interface VmodlVersion {
   String getNamespace();

   String getVersionId();

   Class<?> getVersionClass();

   boolean isInternal();

   /** True when this version includes everything of the other (same namespace, not older). */
   boolean isCompatible(VmodlVersion other);
}
