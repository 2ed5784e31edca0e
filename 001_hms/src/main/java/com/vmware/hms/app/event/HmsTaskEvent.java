/*
 * What the task events share: the task's id, name, type, tag and times (in milliseconds since the
 * epoch; null while not reached).
 */
package com.vmware.hms.app.event;

import java.util.Calendar;

import org.springframework.context.ApplicationEvent;

/**
 * A Spring application event whose source is the task id, so the id must not be null:
 * ApplicationEvent rejects a null source. Subclasses pass every task field up through this
 * constructor. Calendar times are reduced to Long milliseconds when the event is built, so later
 * changes to the caller's Calendar do not reach the event.
 */
public abstract class HmsTaskEvent extends ApplicationEvent {
   private static final long serialVersionUID = 1L;

   private final String id;
   private final String taskName;
   private final String managedEntityId;
   private final String taskTypeId;
   private final String requestedExecutorId;
   private final String taskTag;
   private final boolean autoAbort;
   private final Long queueTime;
   private final Long startTime;

   protected HmsTaskEvent(String id, String taskName, String managedEntityId, String taskTypeId,
         String requestedExecutorId, String taskTag, boolean autoAbort, Calendar queueTime, Calendar startTime) {
      // The id is also the value getSource() returns.
      super(id);
      this.id = id;
      this.taskName = taskName;
      this.managedEntityId = managedEntityId;
      this.taskTypeId = taskTypeId;
      this.requestedExecutorId = requestedExecutorId;
      this.taskTag = taskTag;
      this.autoAbort = autoAbort;
      this.queueTime = millis(queueTime);
      this.startTime = millis(startTime);
   }

   /**
    * Null passes through as null rather than 0, so a time that has not been reached stays distinct
    * from the epoch itself.
    */
   protected static Long millis(Calendar c) {
      return c == null ? null : c.getTimeInMillis();
   }

   public String getId() {
      return id;
   }

   public String getTaskTypeId() {
      return taskTypeId;
   }

   public String getTaskTag() {
      return taskTag;
   }

   public Long getStartTime() {
      return startTime;
   }

   @Override
   public String toString() {
      // Fields without getters (name, entity, executor, autoAbort, queue time) can be seen only
      // through this string. getClass() makes each subclass print its own simple name.
      return getClass().getSimpleName() + "[id=" + id + ", name=" + taskName + ", entity=" + managedEntityId
            + ", type=" + taskTypeId + ", executor=" + requestedExecutorId + ", tag=" + taskTag
            + ", autoAbort=" + autoAbort + ", queued=" + queueTime + ", started=" + startTime + "]";
   }
}
