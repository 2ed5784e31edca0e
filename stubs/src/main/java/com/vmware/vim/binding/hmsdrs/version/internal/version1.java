/* Stand-in for the storage-DRS replica-move API of the replication server: version1, the internal
 * counterpart of hmsdrs.version.version1. */
package com.vmware.vim.binding.hmsdrs.version.internal;

public abstract class version1 {
}
