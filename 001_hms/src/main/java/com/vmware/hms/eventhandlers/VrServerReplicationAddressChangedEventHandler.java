/*
 * Handles replication address change events for VR servers by combining the shared
 * ReplicationAddressChangedEventHandler logic with the VR-server variant of HbrServerIdExtractor.
 * The constructor only passes up a logger named after this class.
 */
package com.vmware.hms.eventhandlers;

import com.vmware.hms.event.AsyncEventHandler;
import com.vmware.hms.event.hbr.VrServerReplicationAddressChangedEvent;

import org.slf4j.LoggerFactory;

public class VrServerReplicationAddressChangedEventHandler
   extends ReplicationAddressChangedEventHandler<VrServerReplicationAddressChangedEvent>
   implements AsyncEventHandler<VrServerReplicationAddressChangedEvent>,
              HbrServerIdExtractor.VrServerIdExtractor<VrServerReplicationAddressChangedEvent> {

   public VrServerReplicationAddressChangedEventHandler() {
      super(LoggerFactory.getLogger(VrServerReplicationAddressChangedEventHandler.class));
   }
}
