/* Stand-in for the virtualization API binding type version.internal.version7: API version marker */

package com.vmware.vim.binding.vim.version.internal;

public final class version7 {
   private version7() { }
}
