/* Stand-in for the replication server's generated API (hms): TaskManager, written from its uses in this project. */
package com.vmware.vim.binding.hms;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;
import java.util.Calendar;

public interface TaskManager extends ManagedObject {
   void getUnfinishedTasks(Future<ManagedObjectReference[]> output);
   void getTasksCreatedSince(Calendar since, Integer tasksAmountLimit, Future<ManagedObjectReference[]> output);
   ManagedObjectReference[] getUnfinishedTasks();
   ManagedObjectReference[] getTasksCreatedSince(Calendar since, Integer tasksAmountLimit);
}
