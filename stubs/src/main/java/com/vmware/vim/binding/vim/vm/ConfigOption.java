/* Stand-in for the virtualization API binding type vm.ConfigOption: data object (plain bean) */

package com.vmware.vim.binding.vim.vm;

public class ConfigOption {
}
