/*
 * Declares the operations for mirroring a task onto a vCenter entity, keyed by task id: setting it
 * up, listing and resuming pending ones, and reporting progress, state with an error, and a result
 * reference.
 */
package com.vmware.hms.util;

import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.List;

public interface TaskMirror {
   String setupVcMirroring(String taskId, String taskTypeId, ManagedObjectReference entity);

   List<String> getPendingMirroredTasks();

   void resumeMirroring(String taskId);

   void reportProgressUpdate(String taskId, int progress);

   void reportStateUpdate(String taskId, TaskInfo.State state, Exception error);

   void reportResult(String taskId, ManagedObjectReference result);
}
