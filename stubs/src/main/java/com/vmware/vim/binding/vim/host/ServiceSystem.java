/* Stand-in for the virtualization API binding type host.ServiceSystem: managed object (interface with the calls the code makes) */

package com.vmware.vim.binding.vim.host;

public interface ServiceSystem extends com.vmware.vim.binding.vim.ExtensibleManagedObject {
   com.vmware.vim.binding.vim.host.ServiceInfo getServiceInfo();
   void updatePolicy(String id, String policy);
   void start(String id, com.vmware.vim.vmomi.core.Future<Void> f);
   void stop(String id, com.vmware.vim.vmomi.core.Future<Void> f);
}
