/*
 * Event that records a new hbrUuid for a group, together with the taskId, with source type
 * SecondaryGroupEntity. It extends AbstractEvent directly rather than GroupUpdatedEvent. Jackson
 * writes both strings through @JsonProperty, and toString appends them after whatever the
 * superclass writes.
 */
package com.vmware.hms.event.group;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.vmware.hms.event.AbstractEvent;
import com.vmware.hms.event.EventSourceTypes;

/**
 * A new hbr server has been set for the replicated group.
 */
@JsonTypeName("HbrServerChangedEvent")
public class HbrServerChangedEvent extends AbstractEvent<String> {

   private static final long serialVersionUID = 1L;
   @JsonProperty
   private String hbrUuid;
   @JsonProperty
   private String taskId;

   @Deprecated
   public HbrServerChangedEvent() {
      // For JSON serialization/deserialization.
   }

   public HbrServerChangedEvent(String groupMoid, Long groupVersion,
         String destinationSiteId, String destinationEventPartitionId,
         String newHbrUuid, String taskId) {
      // AbstractEvent's constructor takes the source type before the group id, the reverse of
      // GroupUpdatedEvent's, and the fourth argument is passed as null here.
      super(EventSourceTypes.SecondaryGroupEntity.name(), groupMoid,
            groupVersion, null, destinationSiteId, destinationEventPartitionId);
      // Both strings are stored as given; null is accepted.
      hbrUuid = newHbrUuid;
      this.taskId = taskId;
   }

   public String getHbrUuid() {
      return hbrUuid;
   }

   public String getTaskId() {
      return taskId;
   }

   @Override
   public String toString() {
      StringBuilder sb = new StringBuilder();

      sb.append(HbrServerChangedEvent.class.getSimpleName());
      super.toString(sb);
      sb.append("; hbrUuid: ").append(hbrUuid);
      sb.append("; taskId: ").append(taskId);
      sb.append(']');

      return sb.toString();
   }
}
