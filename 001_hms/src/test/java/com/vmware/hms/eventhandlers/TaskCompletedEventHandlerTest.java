/*
 * Tests TaskCompletedEventHandler with a real RecoverJobRepository placed into its private field.
 * Completion events that no recovery job is waiting for must still give a future that completed
 * normally, and a known tag is consumed.
 */
package com.vmware.hms.eventhandlers;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.hms.event.TaskCompletedEvent;
import com.vmware.hms.recovery.RecoverJobRepository;

import java.lang.reflect.Field;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

class TaskCompletedEventHandlerTest {

   /**
    * The handler is built with no arguments, so the repository is set by reflection.
    */
   private static TaskCompletedEventHandler handler(RecoverJobRepository repository) throws Exception {
      TaskCompletedEventHandler h = new TaskCompletedEventHandler();
      Field f = TaskCompletedEventHandler.class.getDeclaredField("recoverJobRepository");
      f.setAccessible(true);
      f.set(h, repository);
      return h;
   }

   @Test
   void completionOfATaskNoJobWaitsForIsDoneAtOnce() throws Exception {
      RecoverJobRepository repository = new RecoverJobRepository();
      // The tag is known but its job is no longer registered.
      repository.addTag("TaskTag:1", "group-1");

      // The future is checked without get, so it must already be done when handleEvent returns.
      CompletableFuture<Void> f = handler(repository).handleEvent(
            new TaskCompletedEvent("HmsTask-1", "success", null, "TaskTag:1", UUID.randomUUID(), null));

      assertTrue(f.isDone() && !f.isCompletedExceptionally());
      // The tag is consumed, so a late duplicate finds nothing.
      assertNull(repository.getLastTaskUpdate("TaskTag:1"));
   }

   @Test
   void taskWithoutTagIsIgnored() throws Exception {
      // A null tag, even with an error result and an exception attached, still gives a normally
      // completed future.
      CompletableFuture<Void> f = handler(new RecoverJobRepository()).handleEvent(
            new TaskCompletedEvent("HmsTask-2", "error", new IllegalStateException("x"), null, UUID.randomUUID(), null));

      assertTrue(f.isDone() && !f.isCompletedExceptionally());
   }
}
