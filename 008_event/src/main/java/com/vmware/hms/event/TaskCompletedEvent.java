/*
 * Reports a finished task's state, tag and optional error to a destination site and partition. The
 * error is carried as an ExceptionInfo produced by ExceptionMapper, while the original Exception
 * is held in cachedTaskError. That field has no @JsonProperty, and its getter is @JsonIgnore. When
 * the cache is empty but the info is present, getTaskError rebuilds an exception from the info and
 * keeps it for later calls.
 */
package com.vmware.hms.event;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.hms.event.exception.ExceptionInfo;
import com.vmware.hms.event.exception.ExceptionMapper;

import java.util.UUID;

public class TaskCompletedEvent extends AbstractEvent<String> {
   private static final long serialVersionUID = 1L;
   @JsonProperty
   private String taskState;
   @JsonProperty
   private ExceptionInfo taskErrorInfo;
   @JsonProperty
   private String taskTag;

   private Exception cachedTaskError;

   @Deprecated
   public TaskCompletedEvent() {
   }

   public TaskCompletedEvent(String taskMoid, String taskState,
         Exception taskError, String taskTag, UUID destSite, String partitionId) {
      // destSite must be non-null because toString() is called on it before anything else; the
      // UUID reaches the superclass as its string form.
      super(TaskCompletedEvent.class.getSimpleName(), taskMoid, 0L, null,
                destSite.toString(), partitionId);
      this.taskState = taskState;
      cachedTaskError = taskError;
      this.taskTag = taskTag;
      if (taskError != null) {
         taskErrorInfo = ExceptionMapper.createExceptionInfo(taskError);
      } else {
         taskErrorInfo = null;
      }
   }

   public String getTaskState() {
      return taskState;
   }

   // Rebuilds the exception from its serialized info when it is not cached yet.
   @JsonIgnore
   public Exception getTaskError() {
      if (cachedTaskError == null && taskErrorInfo != null) {
         cachedTaskError = ExceptionMapper.createException(taskErrorInfo);
      }
      return cachedTaskError;
   }

   public String getTaskTag() {
      return taskTag;
   }
   
}
