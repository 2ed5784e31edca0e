/*
 * Blocks the calling thread until a VR Server task reaches a final state, then returns either the
 * task's TaskInfo or its result. The waitForHbrTask overloads build on waitForCompletingTaskInfo.
 * That method registers a callback with TaskMonitorFacade.monitorHbrTask, forwards each progress
 * update to an optional consumer, and saves any success or error update into an AtomicReference
 * shared by the callback and the waiting thread. After the monitoring future finishes,
 * verifyTaskInfo checks the saved info. A fault recorded on the task is thrown by waitForHbrTask,
 * not by the wait itself.
 */
package com.vmware.hms.util;

import com.vmware.hms.fault.FaultFactory;
import com.vmware.hms.monitor.taskutil.TaskMonitorFacade;
import com.vmware.hms.net.HbrServerView;
import com.vmware.jvsl.util.tasks.AsyncProgressMonitor;
import com.vmware.vim.binding.hbr.replica.TaskInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HbrTaskMonitor {
   /**
    * Logs under the shared category "hms.util" rather than under the class name.
    */
   private static final Logger log = LoggerFactory.getLogger("hms.util");

   /**
    * Wrapper to monitor a HBR Task operation.
    *
    * This method waits for the VR Server task to be completed / errored-out
    * and returns the result of the task.
    *
    * On The HBR Task errors out, this method throws the fault that
    * the VR Server task errored out with.
    *
    * @param hbrView the appropriate VR server
    * @param hbrTaskRef the task ref for the task to be monitored.
    * @param progressMonitor the progress monitor to listen for every progress
    *                        updates from HBR.
    * @param taskName the task name for better logging.
    *
    * @return the result of the completed VR Server task.
    * @throws Exception the fault that the task errored out with.
    */

   public static <T> T waitForHbrTask(HbrServerView hbrView,
                                             ManagedObjectReference hbrTaskRef,
                                             Consumer<Integer> progressMonitor,
                                             String taskName)
                                             throws Exception {
      // The wait returns normally even for a failed task, so failure is detected by the fault
      // check below.
      TaskInfo completingInfo = waitForCompletingTaskInfo(hbrView,
                                                          hbrTaskRef,
                                                          progressMonitor,
                                                          taskName);
      // An info in error state always carries a fault by this point, because verifyTaskInfo and
      // the ExecutionException path both refuse error infos without one; checking getError alone
      // is therefore enough.
      if (completingInfo.getError() != null) {
         throw completingInfo.getError();
      }
      // Unchecked cast: T is chosen by the caller, so a wrong type shows up only as a
      // ClassCastException where the caller uses the value, not here.
      return (T) completingInfo.getResult();
   }

   /**
    * Wrapper to monitor a HBR Task operation.
    *
    * This method waits for the VR Server task to be completed / errored-out
    * and returns the result of the task.
    *
    * On The HBR Task errors out, this method throws the fault that
    * the VR Server task errored out with.
    *
    * @param hbrView the appropriate VR server
    * @param hbrTaskRef the task ref for the task to be monitored.
    * @param taskName the task name for better logging.
    *
    * @return the result of the completed VR Server task.
    * @throws Exception the fault that the task errored out with.
    */

   public static <T> T waitForHbrTask(HbrServerView hbrView,
                                             ManagedObjectReference hbrTaskRef,
                                             String taskName)
                                             throws Exception {
      // A null progress consumer makes the monitoring callback skip progress forwarding entirely.
      return waitForHbrTask(hbrView,
                            hbrTaskRef,
                            null,
                            taskName);
   }

   /**
    * Waits for a VR Server task to be completed / errored-out
    * and returns the task info of the VR Server task.
    *
    * On every progress information received from the HBR, a completed or
    * errored-out task info is stored in the completingTaskInfoRef reference.
    *
    * Also, the methods assumes that HBR always sends completed / errored-out
    * task's information at the last of its progress monitoring.
    *
    * @param hbrView the appropriate VR server
    * @param hbrTaskRef the task ref for the task to be monitored.
    * @param progressMonitor the progress monitor to listen for progress from HBR.
    * @param taskName the task name for better logging.
    *
    * @return The taskinfo of the completed or errored-out VR Server task.
    * @throws InterruptedException if interrupted while waiting for the task.
    * @throws ExecutionException if monitoring the task failed.
    */
   public static TaskInfo
      waitForCompletingTaskInfo(HbrServerView hbrView,
                                ManagedObjectReference hbrTaskRef,
                                Consumer<Integer> progressMonitor,
                                String taskName)
                                throws InterruptedException, ExecutionException {

      // Written by the monitoring callback and read by this thread after the future completes,
      // hence the atomic reference. Only success or error updates are stored, and a later final
      // update replaces an earlier one.
      AtomicReference<TaskInfo> completingTaskInfoRef =
                                new AtomicReference<>(null);
      // The callback runs once per update from the VR Server. The returned future completes when
      // monitoring ends, or completes exceptionally if monitoring fails.
      CompletableFuture<?> taskFuture =
                           TaskMonitorFacade.monitorHbrTask(hbrTaskRef,
         (AsyncProgressMonitor<TaskInfo>) (ref, info) -> {
            if (progressMonitor != null) {
               try {
                  // Consumer failures are logged and swallowed, so a faulty listener cannot abort
                  // monitoring or stop the final state from being recorded.
                  progressMonitor.accept(info.getProgress());
               } catch (Throwable t) {
                  log.error("Progress monitor {} for task '{}' " +
                            "with ref {} failed.",
                            progressMonitor, taskName, hbrTaskRef, t);
               }
            }

            // Non-final updates are only forwarded as progress and never overwrite a stored final
            // state.
            if (isCompletingTaskInfo(info)) {
               completingTaskInfoRef.set(info);
            }

            // The callback has no asynchronous work of its own, so it answers each update with an
            // already completed future.
            return CompletableFuture.completedFuture(null);
         } ,
         hbrView);

         try {
            // Waits with no timeout until monitoring ends.
            taskFuture.get();
            // If monitoring ended without any success or error update, verifyTaskInfo throws a
            // runtime fault instead of returning null.
            return verifyTaskInfo(completingTaskInfoRef.get(),
                                  hbrTaskRef,
                                  taskName);
         } catch (InterruptedException ie) {
            log.error("Interrupted waiting for '{}' task with ref " +
                      "{} to complete.",
                      taskName, hbrTaskRef);
            // Restores the interrupt flag before rethrowing, so code further up the stack still
            // sees the interruption.
            Thread.currentThread().interrupt();
            throw ie;
         } catch (ExecutionException ee) {
            log.error("'{}' task with ref {} on VR Server failed: ",
                      taskName, hbrTaskRef, ee.getCause());
            // When monitoring failed but an error update was already recorded, the info is
            // returned so waitForHbrTask throws the task's own fault instead of the monitoring
            // failure.
            TaskInfo taskInfo = completingTaskInfoRef.get();
            if (taskInfo != null && taskInfo.getError() != null) {
               // The suppressed RuntimeException is created here, so its stack trace records the
               // local call path next to the fault reported for the task.
               taskInfo.getError()
                       .addSuppressed(new RuntimeException("HMS API exception stack trace"));
               return taskInfo;
            }

            // Runtime causes are rethrown unwrapped; checked causes stay inside the
            // ExecutionException.
            Throwable cause = ee.getCause();
            if (cause instanceof RuntimeException) {
               throw (RuntimeException) cause;
            } else {
               throw ee;
            }
         }
   }

   /**
    * Waits for a VR Server task to be completed / errored-out
    * and returns the task info of the VR Server task.
    *
    * Also, the methods assumes that HBR always sends completed / errored-out
    * task's information at the last of its progress monitoring.
    *
    * @param hbrView the appropriate VR server
    * @param hbrTaskRef the task ref for the task to be monitored.
    * @param taskName the task name for better logging.
    *
    * @return The taskinfo of the completed or errored-out VR Server task.
    * @throws InterruptedException if interrupted while waiting for the task.
    * @throws ExecutionException if monitoring the task failed.
    */
   public static TaskInfo
      waitForCompletingTaskInfo(HbrServerView hbrView,
                                ManagedObjectReference hbrTaskRef,
                                String taskName)
                                throws InterruptedException, ExecutionException {
      // Same wait with no progress listener.
      return waitForCompletingTaskInfo(hbrView, hbrTaskRef, null, taskName);
   }

   /**
    * Only error and success count as final; every other state is treated as still in progress.
    */
   private static boolean isCompletingTaskInfo(TaskInfo taskInfo) {
      if (taskInfo.getState() == TaskInfo.State.error ||
          taskInfo.getState() == TaskInfo.State.success) {
          return true;
      }

      return false;
   }

   /**
    * Rejects two unusable results: no final update at all, and an error state that has no fault to
    * throw.
    */
   private static TaskInfo verifyTaskInfo(TaskInfo resultInfo,
                                          ManagedObjectReference taskRef,
                                          String taskName) {
      if (resultInfo == null) {
         log.error("Null taskInfo supplied for task {} with ref {}",
                   taskName, taskRef);
         throw FaultFactory.newHmsRuntimeFault("Result taskInfo is null");
      } else if (resultInfo.getState() == TaskInfo.State.error &&
                 resultInfo.getError() == null) {
         log.error("No fault for taskInfo with error state for task {} with ref {}",
                   taskName, taskRef);
         throw FaultFactory.newHmsRuntimeFault("No fault for" +
                                               " taskInfo with error state.");
      }

      return resultInfo;
   }
}
