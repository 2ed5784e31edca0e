/* Stand-in for the virtualization API binding type vm.device.VirtualNVMEController: data object (plain bean) */

package com.vmware.vim.binding.vim.vm.device;

public class VirtualNVMEController extends com.vmware.vim.binding.vim.vm.device.VirtualController {
}
