/*
 * Published when a task starts running.
 */
package com.vmware.hms.app.event;

import java.util.Calendar;

/**
 * Adds nothing to the shared task fields; its toString is the base one, headed by this class's
 * simple name through getClass().
 */
public class HmsTaskStartedEvent extends HmsTaskEvent {
   private static final long serialVersionUID = 1L;

   public HmsTaskStartedEvent(String id, String taskName, String managedEntityId, String taskTypeId,
         String requestedExecutorId, String taskTag, boolean autoAbort, Calendar queueTime, Calendar startTime) {
      super(id, taskName, managedEntityId, taskTypeId, requestedExecutorId, taskTag, autoAbort, queueTime,
            startTime);
   }
}
