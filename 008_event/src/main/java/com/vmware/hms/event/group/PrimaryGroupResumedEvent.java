/*
 * Event that replication of a group has been resumed, with source type PrimaryGroupEntity. It
 * carries only the operationId, which Jackson writes through @JsonProperty. toString appends the
 * operationId after the superclass fields.
 */
package com.vmware.hms.event.group;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.vmware.hms.event.EventSourceTypes;
import com.vmware.hms.event.GroupUpdatedEvent;

/**
 * Replicated group related replication has been resumed.
 */
@JsonTypeName("PrimaryGroupResumedEvent")
public class PrimaryGroupResumedEvent extends GroupUpdatedEvent {

   private static final long serialVersionUID = 1L;
   /**
    * Operation id as given by the caller; null is accepted.
    */
   @JsonProperty
   private String operationId;

   @Deprecated
   public PrimaryGroupResumedEvent() {
      // For JSON serialization/deserialization.
   }

   public PrimaryGroupResumedEvent(String groupId, Long groupVersion,
         String destinationSiteId, String destinationEventPartitionId, String operationId) {
      // groupId fills the same group identifier slot that sibling events fill with groupMoid.
      super(groupId, EventSourceTypes.PrimaryGroupEntity.name(), groupVersion,
            destinationSiteId, destinationEventPartitionId);
      this.operationId = operationId;
   }

   public String getOperationId() {
      return operationId;
   }

   @Override
   public String toString() {
      StringBuilder sb = new StringBuilder();

      sb.append(PrimaryGroupResumedEvent.class.getSimpleName());
      super.toString(sb);
      sb.append("; operationId: ").append(operationId);
      sb.append(']');

      return sb.toString();
   }
}
