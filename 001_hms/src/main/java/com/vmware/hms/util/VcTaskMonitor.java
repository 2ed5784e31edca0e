/*
 * Blocks until a vCenter task reaches a terminal state. TaskMonitorFacade pushes task updates to a
 * callback, which forwards progress and records the terminal TaskInfo. waitForCompletingTaskInfo
 * returns that TaskInfo after checking it, and waitForTask builds on it by throwing the task's
 * error or returning its result cast to the caller's type. The overloads without a progress
 * monitor pass null, which just skips progress reporting.
 */
package com.vmware.hms.util;

import com.vmware.hms.fault.FaultFactory;
import com.vmware.hms.monitor.taskutil.TaskMonitorFacade;
import com.vmware.jvsl.sessions.net.VcServerView;
import com.vmware.jvsl.util.tasks.AsyncProgressMonitor;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A VC task status monitor class.
 *
 */
public class VcTaskMonitor {
   private static final Logger log = LoggerFactory.getLogger("hms.util");

   /**
    * Wait for (VC Server) Task completion, report intermediate progress and return the result (if any).
    *
    * @param vcView - VC server view
    * @param vcTaskRef - VC Task MoRef
    * @param progressMonitor - Task progress monitor
    * @param taskName - Task name
    * @return Task result
    * @throws Exception - Task's exception (e.g. fault)
    */
   public static <T> T waitForTask(VcServerView vcView, ManagedObjectReference vcTaskRef, Consumer<Integer> progressMonitor, String taskName) throws Exception {
      // The completing info has already been checked to be non-null with a fault for any error
      // state, so only the error field needs testing here.
      TaskInfo completingInfo = waitForCompletingTaskInfo(vcView, vcTaskRef, progressMonitor, taskName);
      if (completingInfo.getError() != null) {
         throw completingInfo.getError();
      }
      @SuppressWarnings("unchecked")
      T dummy = (T) completingInfo.getResult();
      return dummy;
   }

   /**
    * Wait for (VC Server) Task completion and return the result (if any).
    *
    * @param vcView - VC server view
    * @param vcTaskRef - VC Task MoRef
    * @param taskName - Task name
    * @return Task result
    * @throws Exception - Task's exception (e.g. fault)
    */
   public static <T> T waitForTask(VcServerView vcView, ManagedObjectReference vcTaskRef, String taskName) throws Exception {
      return waitForTask(vcView, vcTaskRef, null, taskName);
   }


   /**
    * Wait for (VC Server) Task completion, report intermediate progress.
    *
    * @param vcView - VC server view
    * @param vcTaskRef - VC Task MoRef
    * @param progressMonitor - Task progress monitor
    * @param taskName - Task name
    * @return TaskInfo after completion
    */
   public static TaskInfo waitForCompletingTaskInfo(VcServerView vcView,
         ManagedObjectReference vcTaskRef,
         Consumer<Integer> progressMonitor,
         String taskName)
               throws InterruptedException, ExecutionException {
      // The callback may run on another thread, so the terminal info is shared through an
      // AtomicReference that is read after the future completes.
      AtomicReference<TaskInfo> completingTaskInfoRef = new AtomicReference<>(null);
      CompletableFuture<?> taskFuture = TaskMonitorFacade.monitorVcTask(
            vcTaskRef,
            (AsyncProgressMonitor<TaskInfo>) (ref, info) -> {
               TaskInfo taskInfo = (TaskInfo) info;
               if (progressMonitor != null) {
                  // wrapping around progress monitor with try/catch to prevent infecting task's
                  // completion
                  try {
                     // A failing progress consumer is only logged, so it cannot break the
                     // monitoring of the task.
                     progressMonitor.accept(taskInfo.getProgress());
                  } catch (Throwable t) {
                     log.error("Progress monitor {} for task '{}' with ref {} failed.", progressMonitor, taskName, vcTaskRef, t);
                  }
               }
               if (isCompletingTaskInfo(taskInfo)) {
                  completingTaskInfoRef.set(taskInfo);
               }
               // Each update is acknowledged with an already completed future; the callback does
               // no asynchronous work of its own.
               return CompletableFuture.completedFuture(null);
            },
            vcView);

      try {
         taskFuture.get();
         // The stored info is read and checked only after the monitor's future has completed.
         return verifyTaskInfo(completingTaskInfoRef.get(), vcTaskRef, taskName);
      } catch (InterruptedException ie) {
         log.error("Interrupted waiting for '{}' task with ref {} to complete.", taskName, vcTaskRef);
         // Restoring the interrupt flag lets callers further up still see the interruption after
         // the exception is rethrown.
         Thread.currentThread().interrupt();
         throw ie;
      } catch (ExecutionException ee) {
         log.error("'{}' task with ref {} on VC Server failed: ", taskName, vcTaskRef, ee.getCause());
         TaskInfo taskInfo = completingTaskInfoRef.get();
         // If the task itself ended with a fault, that info is returned rather than thrown, so
         // waitForTask rethrows the VC fault. The suppressed exception records this caller's stack
         // next to the fault's own.
         if (taskInfo != null &&
               taskInfo.getError() != null) {
            // Add proxy cause to the fault
            // to identify caller side on error logs so that we have the stack trace of both.
            taskInfo.getError().addSuppressed(new RuntimeException("HMS API exception stack trace"));
            return taskInfo;
         }
         Throwable cause = ee.getCause();
         // When no fault was recorded, a runtime cause is unwrapped so callers see it directly;
         // checked causes stay inside the ExecutionException.
         if (cause instanceof RuntimeException) {
            throw (RuntimeException) cause;
         }
         throw ee;
      }
   }



   /**
    * Wait for (VC Server) Task completion.
    *
    * @param vcView - VC server view
    * @param vcTaskRef - VC Task MoRef
    * @param taskName - Task name
    * @return TaskInfo after completion
    */
   public static TaskInfo waitForCompletingTaskInfo(VcServerView vcView,
         ManagedObjectReference vcTaskRef,
         String taskName)
               throws InterruptedException, ExecutionException {
      return waitForCompletingTaskInfo(vcView, vcTaskRef, null, taskName);
   }


///////////////////////////////////////////////////////////////////////////////
//
//  Helper methods
//
///////////////////////////////////////////////////////////////////////////////

   private static boolean isCompletingTaskInfo(TaskInfo taskInfo) {
      // Only error and success count as terminal; an update in any other state only reports
      // progress.
      return taskInfo.getState() == TaskInfo.State.error || taskInfo.getState() == TaskInfo.State.success;
   }

   // ensure a valid resultInfo
   private static TaskInfo verifyTaskInfo (TaskInfo resultInfo, ManagedObjectReference taskRef, String taskName) {
      // Rejects the two cases waitForTask cannot handle: no terminal update was recorded, or an
      // error state arrived without a fault.
      if (resultInfo == null) {
         log.error("Null taskInfo supplied for task {} with ref {}", taskName, taskRef);
         throw FaultFactory.newHmsRuntimeFault("Result taskInfo is null");
      } else if (resultInfo.getState() == TaskInfo.State.error && resultInfo.getError() == null) {
         log.error("No fault for taskInfo with error state for task {} with ref {}", taskName, taskRef);
         throw FaultFactory.newHmsRuntimeFault("No fault for taskInfo with error state.");
      }
      return resultInfo;
   }


}
