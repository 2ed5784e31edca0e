/* Stand-in for the storage-DRS replica-move API of the replication server: versions, written from its uses in this project. */
package com.vmware.vim.binding.hmsdrs.version;

public abstract class versions {
   public static final Class<?> HMSDRS_VERSION_NEWEST = com.vmware.vim.binding.hmsdrs.version.internal.version1.class;
}
