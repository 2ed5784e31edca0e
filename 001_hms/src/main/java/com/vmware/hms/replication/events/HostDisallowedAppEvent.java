/*
 * Spring application event whose only payload is the host ID, kept as the event source and read
 * back by casting it to String.
 */
package com.vmware.hms.replication.events;

import org.springframework.context.ApplicationEvent;

/**
 * Event sent when a host is disallowed.
 * <p/>
 * The source field contains the host ID.
 */
public class HostDisallowedAppEvent extends ApplicationEvent {

   public HostDisallowedAppEvent(String hostId) {
      super(hostId);
   }

   /**
    * @return ID of the disallowed host.
    */
   public String getHostId() {
      return (String) getSource();
   }
}
