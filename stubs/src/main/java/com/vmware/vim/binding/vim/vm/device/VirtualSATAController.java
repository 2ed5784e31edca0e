/* Stand-in for the virtualization API binding type vm.device.VirtualSATAController: data object (plain bean) */

package com.vmware.vim.binding.vim.vm.device;

public class VirtualSATAController extends com.vmware.vim.binding.vim.vm.device.VirtualController {
}
