/*
 * Resumes RPO violation reporting on the secondary group when a primary group resumed event
 * arrives, passing false and the event's operation ID to the shared base handler.
 */
package com.vmware.hms.eventhandlers;

import com.vmware.hms.event.AsyncEventHandler;
import com.vmware.hms.event.group.PrimaryGroupResumedEvent;

import java.util.concurrent.CompletableFuture;

public class PrimaryGroupResumedEventHandler
      extends PrimaryGroupPauseResumeEventHandler
      implements AsyncEventHandler<PrimaryGroupResumedEvent> {

   @Override
   public CompletableFuture<Void> handleEvent(PrimaryGroupResumedEvent event) {
      return handleEvent(
         event,
         false,
         event.getOperationId());
   }
}
