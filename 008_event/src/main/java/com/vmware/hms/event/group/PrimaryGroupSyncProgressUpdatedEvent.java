/*
 * Event reporting a group's synchronization progress, with source type PrimaryGroupEntity. It
 * carries an int progress and an operationId, both set only by the full constructor and read
 * through getters. toString appends both after the superclass fields.
 */
package com.vmware.hms.event.group;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.vmware.hms.event.EventSourceTypes;
import com.vmware.hms.event.GroupUpdatedEvent;

/**
 * Replicated group related synchronization progress updated.
 */
@JsonTypeName("PrimaryGroupSyncProgressUpdatedEvent")
public class PrimaryGroupSyncProgressUpdatedEvent extends GroupUpdatedEvent {

   private static final long serialVersionUID = 1L;
   /**
    * Stored as given with no range check; 0 on an instance built by the no-argument constructor
    * until JSON binding sets it.
    */
   private int progress;
   private String operationId;

   @Deprecated
   public PrimaryGroupSyncProgressUpdatedEvent() {
      // For JSON serialization/deserialization.
   }

   public PrimaryGroupSyncProgressUpdatedEvent(String groupMoid, Long groupVersion,
         String destinationSiteId, String destinationEventPartitionId,
         int progress, String operationId) {
      super(groupMoid, EventSourceTypes.PrimaryGroupEntity.name(), groupVersion,
            destinationSiteId, destinationEventPartitionId);
      this.progress = progress;
      this.operationId = operationId;
   }

   public int getProgress() {
      return progress;
   }

   public String getOperationId() {
      return operationId;
   }

   @Override
   public String toString() {
      StringBuilder sb = new StringBuilder();

      sb.append(PrimaryGroupSyncProgressUpdatedEvent.class.getSimpleName());
      super.toString(sb);
      sb.append("; progress: ").append(progress);
      sb.append("; operationId: ").append(operationId);
      sb.append(']');

      return sb.toString();
   }
}
