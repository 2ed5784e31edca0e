/* Stand-in for the virtualization API binding type vm.ProfileSpec: data object (plain bean) */

package com.vmware.vim.binding.vim.vm;

public class ProfileSpec {
}
