/* Stand-in for the virtualization API binding type ConfigSpecOperation: enumeration */

package com.vmware.vim.binding.vim;

public enum ConfigSpecOperation {
   add, remove, edit;
}
