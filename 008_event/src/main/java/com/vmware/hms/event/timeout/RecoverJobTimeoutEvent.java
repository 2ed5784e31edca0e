/*
 * Timeout event that carries the settings for a recover job on a secondary group, scheduled either
 * on the local node or on a remote site's node. Every constructed instance gets a fresh random id
 * and an absolute due time equal to the current clock plus the delay, and both values go to
 * TimeoutEvent. Its settings are private fields marked for Jackson, so they survive the round trip
 * through JacksonEventBinding, which registers this class under the type name
 * RecoverJobTimeoutEvent.
 */
package com.vmware.hms.event.timeout;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.UUID;

@JsonTypeName("RecoverJobTimeoutEvent")
public class RecoverJobTimeoutEvent extends TimeoutEvent {
   private static final long serialVersionUID = 1L;

   @JsonProperty
   private long              scheduleDelay;
   @JsonProperty
   private long              progressUpdateTimeout;
   @JsonProperty
   private long              pollEventsTimeout;
   @JsonProperty
   private String            secondaryGroupId;
   @JsonProperty
   private String            taskTag;
   @JsonProperty
   private String            operationName;
   @JsonProperty
   private UUID              remoteSiteUuid;

   /**
    * Exists only for serialization libraries
    */
   @Deprecated
   RecoverJobTimeoutEvent() {
   }

   /**
    * Scheduled for failover on local HMS node
    *
    * @param scheduleDelay
    * @param progressUpdateTimeout
    * @param pollEventsTimeout
    * @param secondaryGroupId
    * @param taskTag
    * @param operationName
    */
   public RecoverJobTimeoutEvent(long scheduleDelay, long progressUpdateTimeout, long pollEventsTimeout,
                                 String secondaryGroupId, String taskTag, String operationName) {
      // The local form passes null for remoteSiteUuid.
      this(scheduleDelay, progressUpdateTimeout, pollEventsTimeout, secondaryGroupId, taskTag, operationName, null);
   }

   /**
    * Scheduled for failover on remoteSiteUuid's HMS node
    *
    * @param scheduleDelay
    * @param progressUpdateTimeout
    * @param pollEventsTimeout
    * @param secondaryGroupId
    * @param taskTag
    * @param operationName
    * @param remoteSiteUuid
    */
   public RecoverJobTimeoutEvent(long scheduleDelay, long progressUpdateTimeout, long pollEventsTimeout,
                                 String secondaryGroupId, String taskTag, String operationName, UUID remoteSiteUuid) {
      // The due time is now plus scheduleDelay in milliseconds: with a clock of 1,000,000 and a
      // scheduleDelay of 30,000 it is 1,030,000, and a delay near Long.MAX_VALUE wraps to a
      // negative value. The id is random, so two events built with the same arguments still
      // differ.
      super(UUID.randomUUID().toString(), System.currentTimeMillis() + scheduleDelay);
      // Every argument is stored as given, with no range or null checks.
      this.scheduleDelay = scheduleDelay;
      this.progressUpdateTimeout = progressUpdateTimeout;
      this.pollEventsTimeout = pollEventsTimeout;
      this.secondaryGroupId = secondaryGroupId;
      this.taskTag = taskTag;
      this.operationName = operationName;
      this.remoteSiteUuid = remoteSiteUuid;
   }

   /**
    * @return the scheduleDelay
    */
   public long getScheduleDelay() {
      return scheduleDelay;
   }

   /**
    * @return the progressUpdateTimeout
    */
   public long getProgressUpdateTimeout() {
      return progressUpdateTimeout;
   }

   /**
    * @return the pollEventsTimeout
    */
   public long getPollEventsTimeout() {
      return pollEventsTimeout;
   }

   /**
    * @return the secondaryGroupId
    */
   public String getSecondaryGroupId() {
      return secondaryGroupId;
   }

   /**
    * @return the taskTag
    */
   public String getTaskTag() {
      return taskTag;
   }

   /**
    * @return the operationName
    */
   public String getOperationName() {
      return operationName;
   }

   /**
    * @return a remoteSiteUuid or null if local HMS node
    */
   public UUID getRemoteSiteUuid() {
      return remoteSiteUuid;
   }

   @Override
   public String toString() {
      StringBuilder sb = new StringBuilder();
      sb.append(RecoverJobTimeoutEvent.class.getSimpleName());
      // The superclass writes its own fields into the builder before this class adds its settings.
      super.toString(sb);
      sb.append("; scheduleDelay: ").append(scheduleDelay);
      sb.append("; progressUpdateTimeout: ").append(progressUpdateTimeout);
      sb.append("; pollEventsTimeout: ").append(pollEventsTimeout);
      sb.append("; secondaryGroupId: ").append(secondaryGroupId);
      sb.append("; taskTag: ").append(taskTag);
      sb.append("; operationName: ").append(operationName);
      sb.append("; remoteSiteUuid: ").append(remoteSiteUuid);
      sb.append(';');
      return sb.toString();
   }
}
