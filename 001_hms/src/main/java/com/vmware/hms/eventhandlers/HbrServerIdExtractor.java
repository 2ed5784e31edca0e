/*
 * Maps an event to the ID of its HbrServerInfoEntity, with two mix-in defaults: one returns the
 * event's source ID as is, and the other derives a broker UUID from the event's source site ID,
 * passing null as the first argument.
 */
package com.vmware.hms.eventhandlers;

import com.vmware.hms.db.entities.HbrServerInfoEntity;
import com.vmware.hms.event.Event;

public interface HbrServerIdExtractor<E extends Event<String>> {

   String getHbrInfoEntityId(E event);

   interface VrServerIdExtractor<E extends Event<String>> extends HbrServerIdExtractor<E> {

      @Override
      default String getHbrInfoEntityId(E event) {
         return event.getSourceId();
      }
   }

   interface BrokerManagerIdExtractor<E extends Event<String>> extends HbrServerIdExtractor<E> {

      @Override
      default String getHbrInfoEntityId(E event) {
         return HbrServerInfoEntity.createUuidForHbrBroker(null, event.getSourceSiteId());
      }
   }
}
