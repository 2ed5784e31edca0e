/* Stand-in for the storage-DRS replica-move API of the replication server: version1, the public
 * API version that hmsdrs-vmodl-versions.xml names. */
package com.vmware.vim.binding.hmsdrs.version;

public abstract class version1 {
}
