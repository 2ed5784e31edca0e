/* Stand-in for the virtualization API binding type TaskManager: managed object (interface with the calls the code makes) */

package com.vmware.vim.binding.vim;

public interface TaskManager extends com.vmware.vim.binding.vmodl.ManagedObject {
   com.vmware.vim.binding.vim.TaskInfo createTask(com.vmware.vim.binding.vmodl.ManagedObjectReference obj, String taskTypeId, String initiatedBy, boolean cancelable, String parentTaskKey, String activationId);
}
