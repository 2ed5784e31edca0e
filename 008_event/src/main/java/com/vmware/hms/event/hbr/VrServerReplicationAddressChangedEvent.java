/*
 * Event signalling that a VR server's replication address changed. It is keyed by hbrUuid under
 * HbrServerEntity and routed to a destination site and partition; the new address itself is not
 * carried.
 */
package com.vmware.hms.event.hbr;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.vmware.hms.event.AbstractEvent;
import com.vmware.hms.event.EventSourceTypes;

/**
 * Event raised when the replication address of a VR server changes
 */
@JsonTypeName("VrServerReplicationAddressChangedEvent")
public class VrServerReplicationAddressChangedEvent extends AbstractEvent<String> {
   private static final long serialVersionUID = 1L;

   @Deprecated
   public VrServerReplicationAddressChangedEvent() {
   }

   public VrServerReplicationAddressChangedEvent(String hbrUuid, String destinationSiteId,
         String destinationEventPartitionId, Long sourceVersion) {
      // As in every six-argument base call in these events, the fourth argument is null.
      super(EventSourceTypes.HbrServerEntity.name(), hbrUuid, sourceVersion, null, destinationSiteId, destinationEventPartitionId);
   }

   @Override
   public String toString() {
      StringBuilder sb = new StringBuilder();
      sb.append(VrServerReplicationAddressChangedEvent.class.getSimpleName());
      super.toString(sb);
      sb.append("; hbrUuid: ").append(sourceId);
      sb.append(']');
      return sb.toString();
   }
}
