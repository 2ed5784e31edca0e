/* Stand-in for the virtualization API binding type Task: managed object (interface with the calls the code makes) */

package com.vmware.vim.binding.vim;

/**
 * The fault passed to setState may be any Exception here, where the public binding takes a
 * MethodFault.
 */
public interface Task extends com.vmware.vim.binding.vim.ExtensibleManagedObject {
   com.vmware.vim.binding.vim.TaskInfo getInfo();
   void cancel();
   void setState(com.vmware.vim.binding.vim.TaskInfo.State state, Object result, Exception fault);
   void cancel(com.vmware.vim.vmomi.core.Future<Void> f);
   void setState(com.vmware.vim.binding.vim.TaskInfo.State state, Object result, Exception fault, com.vmware.vim.vmomi.core.Future<Void> f);
   void getInfo(com.vmware.vim.vmomi.core.Future<com.vmware.vim.binding.vim.TaskInfo> f);
   void UpdateProgress(int percentDone);
   void UpdateProgress(int percentDone, com.vmware.vim.vmomi.core.Future<Void> f);
   void UpdateDescription(com.vmware.vim.binding.vmodl.LocalizableMessage description);
   void UpdateDescription(com.vmware.vim.binding.vmodl.LocalizableMessage description, com.vmware.vim.vmomi.core.Future<Void> f);
}
