/*
 * Group update event that carries a replication error, with source type SecondaryGroupEntity. The
 * constructor keeps the live exception in cachedError and its ExceptionInfo form in error, which
 * is the field Jackson writes. After deserialization only error is set; getError rebuilds the
 * exception from it on the first call and keeps the result for later calls.
 */
package com.vmware.hms.event.group;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.vmware.hms.event.EventSourceTypes;
import com.vmware.hms.event.GroupUpdatedEvent;
import com.vmware.hms.event.exception.ExceptionInfo;
import com.vmware.hms.event.exception.ExceptionMapper;

/**
 * Replicated group related replication is experiencing an error.
 */
@JsonTypeName("GroupReplicationErrorEvent")
public class GroupReplicationErrorEvent extends GroupUpdatedEvent {

   private static final long serialVersionUID = 1L;
   /**
    * Serialized form of the error; null when no exception was given.
    */
   @JsonProperty
   private ExceptionInfo error;
   /**
    * Live exception, not written by Jackson; null after deserialization until getError runs.
    */
   private Exception cachedError;

   @Deprecated
   public GroupReplicationErrorEvent() {
      // For JSON serialization/deserialization.
   }

   public GroupReplicationErrorEvent(String groupMoid, Long groupVersion,
         String destinationSiteId, String destinationEventPartitionId,
         Exception error) {
      super(groupMoid, EventSourceTypes.SecondaryGroupEntity.name(),
            groupVersion, destinationSiteId, destinationEventPartitionId);
      // Cached even when null, so a constructed event never converts back from error.
      cachedError = error;
      if (error != null) {
         this.error = ExceptionMapper.createExceptionInfo(error);
      }
   }

   @JsonIgnore
   public Exception getError() {
      // Reconstructing the cached error from the serialized field.
      if (cachedError == null && error != null) {
         cachedError = ExceptionMapper.createException(error);
      }
      return cachedError;
   }

   @Override
   public String toString() {
      StringBuilder sb = new StringBuilder();

      sb.append(GroupReplicationErrorEvent.class.getSimpleName());
      super.toString(sb);
      sb.append("; error: ");
      // Only the top-level message is printed, not the cause chain or properties.
      if (error == null) {
         sb.append("null");
      }else {
         sb.append(error.getMessage());
      }
      sb.append(']');

      return sb.toString();
   }
}
