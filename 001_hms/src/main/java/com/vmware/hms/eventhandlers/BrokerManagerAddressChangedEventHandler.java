/*
 * Handles broker-manager address-change events asynchronously, reusing the shared replication
 * address-change handling with the broker-manager server-id lookup.
 */
package com.vmware.hms.eventhandlers;

import com.vmware.hms.event.AsyncEventHandler;
import com.vmware.hms.event.hbr.BrokerManagerAddressChangedEvent;

import org.slf4j.LoggerFactory;

public class BrokerManagerAddressChangedEventHandler
extends ReplicationAddressChangedEventHandler<BrokerManagerAddressChangedEvent>
   implements AsyncEventHandler<BrokerManagerAddressChangedEvent>, HbrServerIdExtractor.BrokerManagerIdExtractor<BrokerManagerAddressChangedEvent>
{
   public BrokerManagerAddressChangedEventHandler(){
      // Passes a logger bound to this class, so base-class log lines name the concrete handler.
      super(LoggerFactory.getLogger(BrokerManagerAddressChangedEventHandler.class));
   }
}
