/*
 * Published when a task has finished, with its outcome: success, the error of a failure, and the
 * task's result.
 */
package com.vmware.hms.app.event;

import java.util.Calendar;

/**
 * Adds the task's completion time and outcome to the shared task fields. The completion time goes
 * through the same millis conversion, so it stays null when no Calendar is given.
 */
public class HmsTaskFinishedEvent extends HmsTaskEvent {
   private static final long serialVersionUID = 1L;

   private final Long completeTime;
   private final Exception error;
   private final boolean success;
   /**
    * Transient: serializing the event drops the result, so a deserialized copy returns null from
    * getResult.
    */
   private final transient Object result;

   public HmsTaskFinishedEvent(String id, String taskName, String managedEntityId, String taskTypeId,
         String requestedExecutorId, String taskTag, boolean autoAbort, Calendar queueTime, Calendar startTime,
         Calendar completeTime, Exception error, boolean success, Object result) {
      super(id, taskName, managedEntityId, taskTypeId, requestedExecutorId, taskTag, autoAbort, queueTime,
            startTime);
      this.completeTime = millis(completeTime);
      this.error = error;
      this.success = success;
      this.result = result;
   }

   public Long getCompleteTime() {
      return completeTime;
   }

   public Exception getError() {
      return error;
   }

   public boolean isSuccess() {
      return success;
   }

   public Object getResult() {
      return result;
   }

   @Override
   public String toString() {
      // Puts a second bracketed block after the base string, as in
      // HmsTaskFinishedEvent[id=...][completed=..., success=...].
      return super.toString() + "[completed=" + completeTime + ", success=" + success + ", error=" + error
            + ", result=" + result + "]";
   }
}
