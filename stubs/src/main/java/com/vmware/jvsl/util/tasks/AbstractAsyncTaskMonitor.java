/* Stand-in for the helper library's asynchronous task monitor: subclasses start and stop watching
 * a server task (doStart/doStop) and feed its infos (pushUpdate) or a failure (pushError); each
 * info goes to the progress listener, then to tryComplete, which completes the result when the
 * task has ended. Monitoring stops as soon as the result is complete. */
package com.vmware.jvsl.util.tasks;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

public abstract class AbstractAsyncTaskMonitor<T, TaskInfo> {

   protected final ManagedObjectReference taskRef;
   private final AsyncProgressMonitor<TaskInfo> progressMonitor;
   private final CompletableFuture<T> result = new CompletableFuture<>();
   private volatile boolean stopped;

   protected AbstractAsyncTaskMonitor(ManagedObjectReference taskRef, AsyncProgressMonitor<TaskInfo> progressMonitor) {
      this.taskRef = taskRef;
      this.progressMonitor = progressMonitor;
   }

   /** Starts monitoring; the future completes with the task's result or its failure. */
   public CompletableFuture<T> startMonitorTask() {
      result.whenComplete((r, t) -> stop());
      try {
         doStart();
      } catch (RuntimeException e) {
         pushError(e);
      }
      return result;
   }

   protected abstract void doStart();

   protected abstract void doStop();

   /** Completes the result (through the consumers) when info shows the task has ended. */
   protected abstract void tryComplete(TaskInfo info, Consumer<T> resultConsumer, Consumer<Throwable> errorConsumer);

   protected boolean isStopped() {
      return stopped;
   }

   private synchronized void stop() {
      if (!stopped) {
         stopped = true;
         doStop();
      }
   }

   protected void pushUpdate(final TaskInfo info) {
      if (stopped) {
         return;
      }
      CompletableFuture<Void> listened = CompletableFuture.completedFuture(null);
      if (progressMonitor != null) {
         try {
            final CompletableFuture<Void> f = progressMonitor.taskUpdated(taskRef, info);
            if (f != null) {
               listened = f;
            }
         } catch (RuntimeException e) {
            listened = new CompletableFuture<>();
            listened.completeExceptionally(e);
         }
      }
      listened.whenComplete((v, t) -> {
         if (t != null) {
            pushError(t);
            return;
         }
         try {
            tryComplete(info, result::complete, result::completeExceptionally);
         } catch (RuntimeException e) {
            result.completeExceptionally(e);
         }
      });
   }

   protected void pushError(Throwable fault) {
      result.completeExceptionally(fault);
   }
}
