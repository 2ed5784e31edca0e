/* Stand-in for the SSO APIs: version1, the API version marker class. */
package com.vmware.vim.binding.sso.version;

public abstract class version1 {
}
