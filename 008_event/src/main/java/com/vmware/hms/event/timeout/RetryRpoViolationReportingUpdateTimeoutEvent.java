/*
 * Timeout event that carries one retry of an RPO violation reporting update for a secondary group,
 * together with its operation id, a pause flag and a retry count. The due time passed to
 * TimeoutEvent is the current clock plus a relative delay, and the id is either given by the
 * caller or generated at random.
 */
package com.vmware.hms.event.timeout;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.UUID;

@JsonTypeName("RetryRpoViolationReportingUpdateTimeoutEvent")
public class RetryRpoViolationReportingUpdateTimeoutEvent extends TimeoutEvent {
   private static final long serialVersionUID = 1L;

   @JsonProperty
   private String            operationId;

   @JsonProperty
   private String            secondaryGroupId;

   @JsonProperty
   private boolean           pause;

   /**
    * Stored as given; nothing in this class bounds or increments it.
    */
   @JsonProperty
   private int               retryNumber;

   /**
    * Exists only for serialization libraries
    */
   @Deprecated
   RetryRpoViolationReportingUpdateTimeoutEvent() {
   }

   /**
    * This form lets the caller choose the id; delay is added to currentTimeMillis, so a delay of
    * 5,000 gives a due time five seconds from now.
    */
   public RetryRpoViolationReportingUpdateTimeoutEvent(String id, long delay, String operationId,
                                                       String secondaryGroupId, boolean pause, int retryNumber) {
      super(id, System.currentTimeMillis() + delay);
      this.operationId = operationId;
      this.secondaryGroupId = secondaryGroupId;
      this.pause = pause;
      this.retryNumber = retryNumber;
   }

   public RetryRpoViolationReportingUpdateTimeoutEvent(long delay, String operationId, String secondaryGroupId,
                                                       boolean pause, int retryNumber) {
      // Creates a fresh random id on each call and otherwise behaves the same as the constructor
      // that takes an id.
      this(UUID.randomUUID().toString(), delay, operationId, secondaryGroupId, pause, retryNumber);
   }

   public String getOperationId() {
      return operationId;
   }

   public String getSecondaryGroupId() {
      return secondaryGroupId;
   }

   public boolean isPause() {
      return pause;
   }

   public int getRetryNumber() {
      return retryNumber;
   }

   @Override
   public String toString() {
      StringBuilder sb = new StringBuilder();
      sb.append(RetryRpoViolationReportingUpdateTimeoutEvent.class.getSimpleName());
      // The superclass writes its own fields into the builder before this class appends its own.
      super.toString(sb);
      sb.append("; secondaryGroupId: ").append(secondaryGroupId);
      sb.append("; pause: ").append(pause);
      sb.append("; operationId: ").append(operationId);
      sb.append("; retryNumber: ").append(retryNumber);
      sb.append(']');
      return sb.toString();
   }
}
