/*
 * A future completed through the vmomi set and setException calls, which map straight onto
 * CompletableFuture completion. A failure also fails a second future that stands for the task's
 * own result.
 */
package com.vmware.hms.task;

import com.vmware.vim.vmomi.core.Future;

import java.util.concurrent.CompletableFuture;

public class TaskFuture<T> extends CompletableFuture<T> implements Future<T> {
   private final CompletableFuture<Object> taskResultFuture = new CompletableFuture<>();

   @Override
   public void set(T ret) {
      complete(ret);
   }

   @Override
   public void set() {
      set(null);
   }

   @Override
   public void setException(Exception e) {
      completeExceptionally(e);
      // The cause is wrapped in TaskStartException so that holders of the result future can tell a
      // failure to start apart from a failure of the task itself.
      taskResultFuture.completeExceptionally(new TaskStartException(e));
   }

   public CompletableFuture<Object> getTaskResultFuture() {
      return taskResultFuture;
   }

   public static class TaskStartException extends RuntimeException {
      TaskStartException(Exception cause) {
         super(cause);
      }
   }
}
