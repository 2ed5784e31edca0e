/*
 * Event for a removed host, keyed by host MOID and version under HostEntity; it carries nothing
 * else.
 */
package com.vmware.hms.event.host;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.vmware.hms.event.AbstractEvent;
import com.vmware.hms.event.EventSourceTypes;

/**
 * Defines host removed event
 */
@JsonTypeName("HostRemovedEvent")
public class HostRemovedEvent extends AbstractEvent<String> {
   private static final long serialVersionUID = 1L;

   @Deprecated
   public HostRemovedEvent() {
   }

   public HostRemovedEvent(String hostMoid, Long hostVersion) {
      super(EventSourceTypes.HostEntity.name(), hostMoid, hostVersion, null);
   }

   @Override
   public String toString() {
      StringBuilder sb = new StringBuilder();
      sb.append(HostRemovedEvent.class.getSimpleName());
      super.toString(sb);
      // Only the base fields come before the closing bracket, since this event has no fields of
      // its own.
      sb.append(']');
      return sb.toString();
   }
}
