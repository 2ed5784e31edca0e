/*
 * Event announcing that a broker manager, identified by its UUID, has a new address; it goes to a
 * destination site and event partition and carries nothing beyond the base event fields.
 */
package com.vmware.hms.event.hbr;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.vmware.hms.event.AbstractEvent;
import com.vmware.hms.event.EventSourceTypes;

/**
 * Defines broker manager address changed event
 */
@JsonTypeName("BrokerManagerAddressChangedEvent")
public class BrokerManagerAddressChangedEvent extends AbstractEvent<String> {
   private static final long serialVersionUID = 1L;

   @Deprecated
   public BrokerManagerAddressChangedEvent() {
   }

   public BrokerManagerAddressChangedEvent(String brokerManagerUuid, String destinationSiteId,
         String destinationEventPartitionId, Long sourceVersion) {
      // The source type is fixed to BrokerManagerEntity, and the fourth base argument is always
      // null here.
      super(EventSourceTypes.BrokerManagerEntity.name(), brokerManagerUuid, sourceVersion, null, destinationSiteId, destinationEventPartitionId);
   }

   @Override
   public String toString() {
      StringBuilder sb = new StringBuilder();
      sb.append(BrokerManagerAddressChangedEvent.class.getSimpleName());
      super.toString(sb);
      sb.append("; brokerManagerUuid: ").append(sourceId);
      sb.append(']');
      return sb.toString();
   }
}
