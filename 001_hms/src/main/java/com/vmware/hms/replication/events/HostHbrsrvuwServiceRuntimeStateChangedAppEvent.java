/*
 * Spring application event keyed by host ID as its source, carrying whether that host's hbrsrvuw
 * service is running.
 */
package com.vmware.hms.replication.events;

import org.springframework.context.ApplicationEvent;

/**
 * An HMS server side event used when the hbrsrvuw service runtime state changes.
 */
public class HostHbrsrvuwServiceRuntimeStateChangedAppEvent extends ApplicationEvent {

   /**
    * Set once in the constructor and never changed by this class, although it is not final.
    */
   private boolean running;

   public HostHbrsrvuwServiceRuntimeStateChangedAppEvent(String hostId, boolean running) {
      super(hostId);
      this.running = running;
   }

   /**
    * @return ID of the host whose hbrsrvuw service state changed.
    */
   public String getHostId() {
      return (String) getSource();
   }

   /**
    * @return True if the hbrsrvuw service is running, false otherwise.
    */
   public boolean isRunning() {
      return running;
   }
}
