/* Stand-in for the virtualization API binding type vm.device.VirtualController: data object (plain bean) */

package com.vmware.vim.binding.vim.vm.device;

public class VirtualController extends com.vmware.vim.binding.vim.vm.device.VirtualDevice {
}
