/*
 * Event for a change in a group's configuration state with source type PrimaryGroupEntity,
 * carrying an optional error and an optional completed operation id. The constructor stores both
 * the live exception and its ExceptionInfo form. Jackson writes configError, and getConfigError
 * rebuilds and caches the exception when only the serialized form is present. The shorter
 * constructor delegates with a null completedOperationId.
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
 * Replicated group related configuration state changed.
 */
@JsonTypeName("PrimaryGroupConfigurationStateUpdatedEvent")
public class PrimaryGroupConfigurationStateUpdatedEvent extends GroupUpdatedEvent {

   private static final long serialVersionUID = 1L;
   private String configState;
   /**
    * Live exception; null after deserialization until getConfigError is called.
    */
   private Exception cachedConfigError;
   @JsonProperty
   private ExceptionInfo configError;
   @JsonProperty
   private String completedOperationId;

   @Deprecated
   public PrimaryGroupConfigurationStateUpdatedEvent() {
      // For JSON serialization/deserialization.
   }

   public PrimaryGroupConfigurationStateUpdatedEvent(String groupMoid, Long groupVersion,
         String remoteSiteUuid, String destinationEventPartitionId,
         String configState, Exception configError, String completedOperationId) {
      super(groupMoid, EventSourceTypes.PrimaryGroupEntity.name(),
            groupVersion, remoteSiteUuid, destinationEventPartitionId);
      this.configState = configState;
      this.cachedConfigError = configError;
      this.completedOperationId = completedOperationId;
      if (configError != null) {
         this.configError = ExceptionMapper.createExceptionInfo(configError);
      }
   }

   /**
    * For callers with no operation to report; completedOperationId is left null.
    */
   public PrimaryGroupConfigurationStateUpdatedEvent(String groupMoid, Long groupVersion,
         String remoteSiteUuid, String destinationEventPartitionId,
         String configState, Exception configError) {
      this(groupMoid, groupVersion, remoteSiteUuid, destinationEventPartitionId,
            configState, configError, null);
   }

   public String getConfigState() {
      return configState;
   }

   @JsonIgnore
   public Exception getConfigError() {
      if (cachedConfigError == null && configError != null) {
         // Reconstructing the cached error from the serialized field.
         cachedConfigError = ExceptionMapper.createException(configError);
      }
      return cachedConfigError;
   }

   public String getCompletedOperationId() {
      return completedOperationId;
   }

   @Override
   public String toString() {
      StringBuilder sb = new StringBuilder();

      sb.append(PrimaryGroupConfigurationStateUpdatedEvent.class.getSimpleName());
      super.toString(sb);
      sb.append("; configState: ").append(configState);
      // The test is on the serialized field, so printing may trigger the rebuild of the cached
      // exception; with no error it prints "NA".
      sb.append("; configError: ")
         .append(configError != null ? getConfigError().getMessage() : "NA");
      sb.append("; completedOperationId: ").append(completedOperationId);
      sb.append(']');

      return sb.toString();
   }
}
