/* Stand-in for the virtualization API binding type version.internal.version15: API version marker */

package com.vmware.vim.binding.vim.version.internal;

public final class version15 {
   private version15() { }
}
