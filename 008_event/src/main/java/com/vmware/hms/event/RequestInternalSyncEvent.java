/*
 * Requests a sync of a group toward a destination site and partition. It carries a task tag, an
 * operation id, the next instance sequence number to consume, and whether the sync is OFFLINE or
 * ONLINE. Its JSON type name is RequestSyncEvent, not the class name, so serialized payloads must
 * use that string. The constructor uses the simple class name as the event type and groupMoid as
 * the source id, and passes 0L and null as the next two superclass arguments.
 */
package com.vmware.hms.event;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonTypeName(value = "RequestSyncEvent")
public class RequestInternalSyncEvent extends AbstractEvent<String> {

   private static final long serialVersionUID = 1L;

   public static enum SyncType {
      OFFLINE, ONLINE
   }

   @JsonProperty
   private String taskTag;

   @JsonProperty
   private String operationId;

   /**
    * The next consumable instance we want to sync.
    */
   @JsonProperty
   private Long nextInstanceSequenceNumber;

   /**
    * Sync type
    */
   @JsonProperty
   private SyncType syncType;

   @Deprecated
   public RequestInternalSyncEvent() {
   }

   public RequestInternalSyncEvent(String groupMoid, String taskTag, String destSite, String destinationEventPartitionId,
         String operationId, Long nextInstanceSequenceNumber, SyncType syncType) {
      super(RequestInternalSyncEvent.class.getSimpleName(), groupMoid, 0L, null, destSite, destinationEventPartitionId);
      this.taskTag = taskTag;
      this.operationId = operationId;
      this.nextInstanceSequenceNumber = nextInstanceSequenceNumber;
      this.syncType = syncType;
   }

   /**
    * Returns the source id that the constructor filled with groupMoid; note the spelling
    * getGroupMoId, unlike getGroupMoid in the other events.
    */
   public String getGroupMoId() {
      return super.getSourceId();
   }

   public String getTaskTag() {
      return taskTag;
   }

   public String getOperationId() {
      return operationId;
   }

   public Long getNextInstanceSequenceNumber() {
      return nextInstanceSequenceNumber;
   }

   public SyncType getSyncType() {
      return syncType;
   }

   @Override
   public String toString() {
      StringBuilder sb = new StringBuilder();
      sb.append(RequestInternalSyncEvent.class.getSimpleName());
      super.toString(sb);
      sb.append("; taskTag: ").append(taskTag);
      sb.append("; operationId: ").append(operationId);
      sb.append("; nextInstanceSequenceNumber: ").append(nextInstanceSequenceNumber);
      sb.append("; syncType: ").append(syncType);
      sb.append(']');
      return sb.toString();
   }
}
