/*
 * Spring application event whose only payload is the removed host's managed object ID, held as the
 * source and cast back to String on read.
 */
package com.vmware.hms.replication.events;

import org.springframework.context.ApplicationEvent;

/**
 * Event sent when a host is removed.
 *
 * The source field contains the Host MO Id
 */
public class HostRemovedAppEvent extends ApplicationEvent {

   public HostRemovedAppEvent(String hostId) {
      super(hostId);
   }

   /**
    * @return ID of the removed host.
    */
   public String getHostId() {
      return (String) getSource();
   }
}
