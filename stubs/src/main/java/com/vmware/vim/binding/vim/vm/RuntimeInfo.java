/* Stand-in for the virtualization API binding type vm.RuntimeInfo: data object (plain bean) */

package com.vmware.vim.binding.vim.vm;

/**
 * Keeps only host, power state and connection state out of the real runtime properties.
 */
public class RuntimeInfo {
   public com.vmware.vim.binding.vmodl.ManagedObjectReference host;
   public com.vmware.vim.binding.vim.VirtualMachine.PowerState powerState;
   public com.vmware.vim.binding.vim.VirtualMachine.ConnectionState connectionState;
   public com.vmware.vim.binding.vmodl.ManagedObjectReference getHost() { return host; }
   public void setHost(com.vmware.vim.binding.vmodl.ManagedObjectReference host) { this.host = host; }
   public com.vmware.vim.binding.vim.VirtualMachine.PowerState getPowerState() { return powerState; }
   public void setPowerState(com.vmware.vim.binding.vim.VirtualMachine.PowerState powerState) { this.powerState = powerState; }
   public com.vmware.vim.binding.vim.VirtualMachine.ConnectionState getConnectionState() { return connectionState; }
   public void setConnectionState(com.vmware.vim.binding.vim.VirtualMachine.ConnectionState connectionState) { this.connectionState = connectionState; }
}
