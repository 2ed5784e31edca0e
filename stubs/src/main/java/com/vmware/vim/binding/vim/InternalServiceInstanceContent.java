/* Stand-in for the virtualization API binding type InternalServiceInstanceContent: data object (plain bean) */

package com.vmware.vim.binding.vim;

public class InternalServiceInstanceContent {
   public com.vmware.vim.binding.vmodl.ManagedObjectReference proxyService;
   public com.vmware.vim.binding.vmodl.ManagedObjectReference getProxyService() { return proxyService; }
   public void setProxyService(com.vmware.vim.binding.vmodl.ManagedObjectReference proxyService) { this.proxyService = proxyService; }
}
