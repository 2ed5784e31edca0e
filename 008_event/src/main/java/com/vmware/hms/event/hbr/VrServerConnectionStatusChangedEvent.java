/*
 * Event reporting whether a VR server is connected, keyed by the server's hbrUuid under the
 * HbrServerEntity source type. The request event for the same server uses HbrServerInfoEntity
 * instead, so the two differ by source type as well as by class.
 */
package com.vmware.hms.event.hbr;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.vmware.hms.event.AbstractEvent;
import com.vmware.hms.event.EventSourceTypes;

import java.util.UUID;

/**
 * Event carrying the connection status of a VR server
 */
@JsonTypeName("VrServerConnectionStatusChangedEvent")
public class VrServerConnectionStatusChangedEvent extends AbstractEvent<String> {
   private static final long serialVersionUID = 1L;

   /**
    * Serialized under its field name through the annotation; it is false after the no-arg
    * constructor.
    */
   @JsonProperty
   private boolean           isConnected;

   @Deprecated
   public VrServerConnectionStatusChangedEvent() {
   }

   public VrServerConnectionStatusChangedEvent(String hbrUuid, String destinationSiteId,
         String destinationEventPartitionId, boolean isConnected, Long sourceVersion) {
      super(EventSourceTypes.HbrServerEntity.name(), hbrUuid, sourceVersion, null, destinationSiteId, destinationEventPartitionId);
      this.isConnected = isConnected;
   }

   @JsonIgnore
   public UUID getHbrUuid() {
      return UUID.fromString(sourceId);
   }

   public boolean isConnected() {
      return isConnected;
   }

   @Override
   public String toString() {
      StringBuilder sb = new StringBuilder();
      sb.append(VrServerConnectionStatusChangedEvent.class.getSimpleName());
      super.toString(sb);
      sb.append("; hbrUuid: ").append(sourceId);
      sb.append("; isConnected: ").append(isConnected);
      sb.append(']');
      return sb.toString();
   }
}
