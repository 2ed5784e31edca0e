/*
 * Group update event carrying a primary replication error, with source type PrimaryGroupEntity.
 * The constructor stores the live exception and, when it is non-null, its ExceptionInfo form,
 * which Jackson writes. After deserialization only the ExceptionInfo is present;
 * getPrimaryReplicationError rebuilds the exception from it on demand and caches it. toString
 * reads through that getter.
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
 * Replicated group related primary replication is experiencing an error.
 */
@JsonTypeName("PrimaryGroupPrimaryReplicationErrorUpdatedEvent")
public class PrimaryGroupPrimaryReplicationErrorUpdatedEvent extends GroupUpdatedEvent {

   private static final long serialVersionUID = 1L;
   @JsonProperty
   private ExceptionInfo primaryReplicationError;
   /**
    * Live exception, not written by Jackson; filled lazily by the getter after deserialization.
    */
   private Exception cachedPrimaryReplicationError;

   @Deprecated
   public PrimaryGroupPrimaryReplicationErrorUpdatedEvent() {
      // For JSON serialization/deserialization.
   }

   public PrimaryGroupPrimaryReplicationErrorUpdatedEvent(String groupMoid, Long groupVersion,
         String remoteSiteUuid, String destinationEventPartitionId, Exception primaryReplicationError) {

      super(groupMoid, EventSourceTypes.PrimaryGroupEntity.name(), groupVersion,
            remoteSiteUuid, destinationEventPartitionId);

      this.cachedPrimaryReplicationError = primaryReplicationError;
      // Conversion is skipped for null, so the serialized field stays null when no error was
      // given.
      this.primaryReplicationError = primaryReplicationError == null ? null :
            ExceptionMapper.createExceptionInfo(primaryReplicationError);
   }

   @JsonIgnore
   public Exception getPrimaryReplicationError() {
      // Only the cache is tested, so with both fields null the null check below runs on every call
      // and the result stays null.
      if (cachedPrimaryReplicationError == null) {
         // Reconstructing the cached object from the serialized field.
         cachedPrimaryReplicationError = primaryReplicationError == null ? null :
               ExceptionMapper.createException(primaryReplicationError);
      }
      return cachedPrimaryReplicationError;
   }

   @Override
   public String toString() {
      StringBuilder sb = new StringBuilder();

      sb.append(PrimaryGroupPrimaryReplicationErrorUpdatedEvent.class.getSimpleName());
      super.toString(sb);
      // Calls the getter up to twice; the first call may rebuild and cache, and the second returns
      // the cached exception. It prints the live exception's message, and "null" when there is
      // none.
      sb.append("; primaryReplicationError: ")
         .append(getPrimaryReplicationError() != null ? getPrimaryReplicationError().getMessage() : null);
      sb.append(']');

      return sb.toString();
   }
}
