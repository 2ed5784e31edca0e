/*
 * Extends HmsTask so that reaching success or error first removes its name from the manager's
 * tasksInProgress, letting another single-instance run with that name start.
 */
package com.vmware.hms;

import com.vmware.jvsl.util.VimTaskMonitor;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * Task that drops its name from the manager's in-progress map once it finishes.
 */
class CacheClearingHmsTask extends HmsTask {
   final boolean allowParallelWorkflow;
   final String taskName;
   final HmsTaskManager manager;

   /**
    * taskName goes to the superclass, while taskName2 is the key later removed from
    * tasksInProgress.
    */
   CacheClearingHmsTask(HmsTaskManager manager, UUID notifyHmsSite, String taskTag, String taskName, String taskTypeId, String requestedExecutorId, CompletableFuture taskResultFuture, VimTaskMonitor.ProgressUpdateCallback progressMonitor, boolean allowParallelWorkflow, String taskName2) {
      super(notifyHmsSite, taskTag, taskName, taskTypeId, requestedExecutorId, taskResultFuture, progressMonitor);
      this.manager = manager;
      this.allowParallelWorkflow = allowParallelWorkflow;
      this.taskName = taskName2;
   }

   @Override
   protected synchronized void setStateSuccessImpl(Object result) {
      clearTasksCache();
      super.setStateSuccessImpl(result);
   }

   @Override
   public synchronized void setStateError(Exception error) {
      clearTasksCache();
      super.setStateError(error);
   }

   /**
    * Removes by name alone, without matching a particular future, and only when parallel runs were
    * disallowed.
    */
   private void clearTasksCache() {
      if (!allowParallelWorkflow) {
         manager.tasksInProgress.remove(taskName);
      }
   }
}
