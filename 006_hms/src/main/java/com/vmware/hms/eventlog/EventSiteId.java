/*
 * Immutable pair of a site UUID and an optional event partition id, which is null when only the
 * UUID is given; toString prints both.
 */
package com.vmware.hms.eventlog;

import java.util.UUID;

public class EventSiteId {
   public static final String SITE_EVENT_PARTITION_ID = "site-partition";
   private final UUID id;
   private final String eventPartitionId;

   public EventSiteId(UUID id) {
      this(id, null);
   }

   public EventSiteId(UUID id, String eventPartitionId) {
      this.id = id;
      this.eventPartitionId = eventPartitionId;
   }

   public UUID getId() {
      return id;
   }

   public String getEventPartitionId() {
      return eventPartitionId;
   }

   @Override
   public String toString() {
      return EventSiteId.class.getSimpleName() + "[" + id + ", " + eventPartitionId + "]";
   }
}
