/*
 * Spring application event that pairs a host ID, stored as the event source, with the host's new
 * maintenance mode flag. The ID getter casts the source back to String, which holds because the
 * constructor accepts only a String.
 */
package com.vmware.hms.replication.events;

import org.springframework.context.ApplicationEvent;

/**
 * This class is an HMS server side event used to notify when host's maintenance mode is updated.
 */
public class HostMaintenanceModeUpdatedAppEvent extends ApplicationEvent {

   /**
    * Assigned only in the constructor and never changed by this class.
    */
   private boolean maintenanceMode;

   /**
    * Create a new HostMaintenanceModeUpdatedAppEvent.
    *
    * @param hostId           The ID of the host whose maintenance mode was updated.
    * @param maintenanceMode  The enabled status of host's maintenance mode.
    */
   public HostMaintenanceModeUpdatedAppEvent(String hostId, boolean maintenanceMode) {
      super(hostId);
      this.maintenanceMode = maintenanceMode;
   }

   /**
    * @return ID of the host whose maintenance mode was updated.
    */
   public String getHostId() {
      return (String) getSource();
   }

   /**
    * @return True if the host's maintenance mode is enabled.
    */
   public boolean isMaintenanceMode() {
      return maintenanceMode;
   }
}
