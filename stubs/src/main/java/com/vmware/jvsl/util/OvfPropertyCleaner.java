/* Stand-in for the helper library's OVF property remover: drops a property (by id) from a VM's OVF
 * environment by reconfiguring the VM, and returns the finished task's info (null when the VM has
 * no such property). */
package com.vmware.jvsl.util;

import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.option.ArrayUpdateSpec;
import com.vmware.vim.binding.vim.vApp.PropertyInfo;
import com.vmware.vim.binding.vim.vApp.PropertySpec;
import com.vmware.vim.binding.vim.vApp.VmConfigSpec;
import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.binding.vim.vm.ConfigSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.Client;

public final class OvfPropertyCleaner {

   private OvfPropertyCleaner() {
   }

   public static TaskInfo removeProperty(String propertyId, ManagedObjectReference vmRef, Client client) throws Exception {
      return removeProperty(propertyId, client.createStub(VirtualMachine.class, vmRef), client);
   }

   public static TaskInfo removeProperty(String propertyId, VirtualMachine vm, Client client) throws Exception {
      final ConfigInfo config = vm.getConfig();
      if (config == null || config.getVAppConfig() == null || config.getVAppConfig().getProperty() == null) {
         return null;
      }
      for (PropertyInfo p : config.getVAppConfig().getProperty()) {
         if (propertyId.equals(p.getId())) {
            final PropertySpec remove = new PropertySpec();
            remove.setOperation(ArrayUpdateSpec.Operation.remove);
            remove.setRemoveKey(p.getKey());
            final VmConfigSpec vApp = new VmConfigSpec();
            vApp.setProperty(new PropertySpec[] { remove });
            final ConfigSpec spec = new ConfigSpec();
            spec.setVAppConfig(vApp);
            return VimTaskMonitor.waitForTask(client, vm.reconfigure(spec));
         }
      }
      return null;
   }
}
