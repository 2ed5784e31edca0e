/* Stand-in for the storage-policy service's generated API: version2, written from its uses in this project. */
package com.vmware.vim.binding.pbm.version;

public abstract class version2 {
}
