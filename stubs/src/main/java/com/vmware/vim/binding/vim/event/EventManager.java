/* Stand-in for the virtualization API binding type event.EventManager: managed object (interface with the calls the code makes) */

package com.vmware.vim.binding.vim.event;

public interface EventManager extends com.vmware.vim.binding.vmodl.ManagedObject {
   com.vmware.vim.binding.vmodl.ManagedObjectReference createCollector(com.vmware.vim.binding.vim.event.EventFilterSpec filter);
   void postEvent(com.vmware.vim.binding.vim.event.Event eventToPost, com.vmware.vim.binding.vim.TaskInfo taskInfo);
}
