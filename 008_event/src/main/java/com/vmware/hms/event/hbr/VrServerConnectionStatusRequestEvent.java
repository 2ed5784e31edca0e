/*
 * Event asking for the connection status of a VR server, identified by hbrUuid and sent to a
 * destination site and partition; it carries no payload beyond the base event fields.
 */
package com.vmware.hms.event.hbr;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.vmware.hms.event.AbstractEvent;
import com.vmware.hms.event.EventSourceTypes;

import java.util.UUID;

/**
 * Event requesting the connection status of a VR server
 */
@JsonTypeName("VrServerConnectionStatusRequestEvent")
public class VrServerConnectionStatusRequestEvent extends AbstractEvent<String> {
   private static final long serialVersionUID = 1L;

   @Deprecated
   public VrServerConnectionStatusRequestEvent() {
   }

   public VrServerConnectionStatusRequestEvent(String hbrUuid, String destinationSiteId,
         String destinationEventPartitionId, Long sourceVersion) {
      // Uses HbrServerInfoEntity, not the HbrServerEntity type of the other VR server events, so
      // anything matching on source type sees it under a different entity.
      super(EventSourceTypes.HbrServerInfoEntity.name(), hbrUuid, sourceVersion, null, destinationSiteId, destinationEventPartitionId);
   }

   /**
    * Throws if sourceId is null or not a UUID string; it is ignored in JSON.
    */
   @JsonIgnore
   public UUID getHbrUuid() {
      return UUID.fromString(sourceId);
   }

   @Override
   public String toString() {
      StringBuilder sb = new StringBuilder();
      sb.append(VrServerConnectionStatusRequestEvent.class.getSimpleName());
      super.toString(sb);
      sb.append("; hbrUuid: ").append(sourceId);
      sb.append(']');
      return sb.toString();
   }
}
