/*
 * Checks how a TaskFuture splits one task into two futures: the call that starts the task,
 * completed by set or setException, and the task's result, reached through getTaskResultFuture.
 * Starting the task finishes only the call; failing to start it fails both.
 */
package com.vmware.hms.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.ExecutionException;

import org.junit.jupiter.api.Test;

class TaskFutureTest {

   @Test
   void startedTaskCompletesTheCallButNotTheTaskResult() throws Exception {
      TaskFuture<String> future = new TaskFuture<>();
      future.set("task-1");
      assertEquals("task-1", future.get());
      // set completes the call with the task id alone, and the task's result is still pending
      // afterwards.
      assertFalse(future.getTaskResultFuture().isDone());
   }

   @Test
   void taskThatFailsToStartFailsBothTheCallAndTheTaskResult() {
      TaskFuture<String> future = new TaskFuture<>();
      IllegalStateException cause = new IllegalStateException("no executor");
      future.setException(cause);

      ExecutionException call = assertThrows(ExecutionException.class, future::get);
      assertSame(cause, call.getCause());

      ExecutionException result = assertThrows(ExecutionException.class, () -> future.getTaskResultFuture().get());
      // The result fails with a TaskStartException that wraps the very exception given to
      // setException, while the call's failure carries that exception bare.
      assertTrue(result.getCause() instanceof TaskFuture.TaskStartException);
      assertSame(cause, result.getCause().getCause());
   }
}
