/* Stand-in for the storage-policy service's generated API: version14, written from its uses in this project. */
package com.vmware.vim.binding.pbm.version.internal;

public abstract class version14 {
}
