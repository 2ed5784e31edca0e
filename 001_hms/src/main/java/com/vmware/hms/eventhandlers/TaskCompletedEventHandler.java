/*
 * Resumes a recover job once the task it asked the other site to run has finished. The job
 * registered the task tag with the RecoverJobRepository when it sent its request; the completion
 * event carries the same tag, so the job is taken out of the repository by that tag and its
 * workflow continues on the incoming event handler executor (the task error, if any, travels with
 * the event and fails the job there). Completions of tasks no job waits for are ignored.
 */
package com.vmware.hms.eventhandlers;

import com.vmware.hms.event.AsyncEventHandler;
import com.vmware.hms.event.TaskCompletedEvent;
import com.vmware.hms.eventhandlers.impl.AbstractAsyncEventHandlerMixin;
import com.vmware.hms.recovery.RecoverJob;
import com.vmware.hms.recovery.RecoverJobRepository;

import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class TaskCompletedEventHandler extends AbstractAsyncEventHandlerMixin
      implements AsyncEventHandler<TaskCompletedEvent> {

   private static final Logger log = LoggerFactory.getLogger(TaskCompletedEventHandler.class);

   @Autowired
   private RecoverJobRepository recoverJobRepository;

   @Override
   public CompletableFuture<Void> handleEvent(TaskCompletedEvent event) {
      log.debug("Handling event: " + event);
      String taskTag = event.getTaskTag();
      // Tasks started without a tag were not requested by a recover job.
      RecoverJob job = taskTag == null ? null : recoverJobRepository.getRecoverWorkflow(taskTag);
      if (job == null) {
         log.debug("No recover job waits for task '" + event.getSourceId() + "' (tag " + taskTag + ").");
         return CompletableFuture.completedFuture(null);
      }
      log.info("Task '" + event.getSourceId() + "' (tag " + taskTag + ") completed with state "
            + event.getTaskState() + " - continuing its recover job.");
      return CompletableFuture.runAsync(() -> job.continueWorkflow(event), executor);
   }
}
