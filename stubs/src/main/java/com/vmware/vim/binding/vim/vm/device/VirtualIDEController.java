/* Stand-in for the virtualization API binding type vm.device.VirtualIDEController: data object (plain bean) */

package com.vmware.vim.binding.vim.vm.device;

public class VirtualIDEController extends com.vmware.vim.binding.vim.vm.device.VirtualController {
}
