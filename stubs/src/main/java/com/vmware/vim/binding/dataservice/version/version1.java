/* Stand-in for the data service (tagging) API: version1, the API version marker class. */
package com.vmware.vim.binding.dataservice.version;

public abstract class version1 {
}
