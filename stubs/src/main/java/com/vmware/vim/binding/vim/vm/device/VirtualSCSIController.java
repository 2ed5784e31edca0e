/* Stand-in for the virtualization API binding type vm.device.VirtualSCSIController: data object (plain bean) */

package com.vmware.vim.binding.vim.vm.device;

public class VirtualSCSIController extends com.vmware.vim.binding.vim.vm.device.VirtualController {
}
