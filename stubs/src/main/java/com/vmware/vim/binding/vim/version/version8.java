/* Stand-in for the virtualization API binding type version.version8: API version marker */

package com.vmware.vim.binding.vim.version;

public final class version8 {
   private version8() { }
}
