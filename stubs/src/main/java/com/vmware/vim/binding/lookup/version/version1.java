/* Stand-in for the lookup service API: version1, the API version marker class. */
package com.vmware.vim.binding.lookup.version;

public abstract class version1 {
}
