/* Stand-in for the virtualization API binding type vm.VirtualHardware: data object (plain bean) */

package com.vmware.vim.binding.vim.vm;

/**
 * Only CPU, core, memory and device fields exist here, fewer than the real type.
 */
public class VirtualHardware {
   public int numCPU;
   public Integer numCoresPerSocket;
   public int memoryMB;
   public com.vmware.vim.binding.vim.vm.device.VirtualDevice[] device;
   public int getNumCPU() { return numCPU; }
   public void setNumCPU(int numCPU) { this.numCPU = numCPU; }
   public Integer getNumCoresPerSocket() { return numCoresPerSocket; }
   public void setNumCoresPerSocket(Integer numCoresPerSocket) { this.numCoresPerSocket = numCoresPerSocket; }
   public int getMemoryMB() { return memoryMB; }
   public void setMemoryMB(int memoryMB) { this.memoryMB = memoryMB; }
   public com.vmware.vim.binding.vim.vm.device.VirtualDevice[] getDevice() { return device; }
   public void setDevice(com.vmware.vim.binding.vim.vm.device.VirtualDevice[] device) { this.device = device; }
}
