/*
 * Pauses RPO violation reporting on the secondary group when a primary group paused event arrives,
 * passing true and the event's operation ID to the shared base handler.
 */
package com.vmware.hms.eventhandlers;

import com.vmware.hms.event.AsyncEventHandler;
import com.vmware.hms.event.group.PrimaryGroupPausedEvent;

import java.util.concurrent.CompletableFuture;

public class PrimaryGroupPausedEventHandler
      extends PrimaryGroupPauseResumeEventHandler
      implements AsyncEventHandler<PrimaryGroupPausedEvent> {

   @Override
   public CompletableFuture<Void> handleEvent(PrimaryGroupPausedEvent event) {
      return handleEvent(
         event,
         true,
         event.getOperationId());
   }
}
