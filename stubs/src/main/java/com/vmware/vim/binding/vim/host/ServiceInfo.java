/* Stand-in for the virtualization API binding type host.ServiceInfo: data object (plain bean) */

package com.vmware.vim.binding.vim.host;

public class ServiceInfo {
   public com.vmware.vim.binding.vim.host.Service[] service;
   public com.vmware.vim.binding.vim.host.Service[] getService() { return service; }
   public void setService(com.vmware.vim.binding.vim.host.Service[] service) { this.service = service; }
}
