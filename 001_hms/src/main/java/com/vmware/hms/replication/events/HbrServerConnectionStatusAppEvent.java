/*
 * Spring application event that keeps the Hbrsrv UUID as its source and adds an immutable
 * connection flag and host ID; getHbrsrvUuid casts the source back to String.
 */
package com.vmware.hms.replication.events;

import org.springframework.context.ApplicationEvent;

/**
 * Event carrying the connection status of a specific Hbrsrv.
 * <p/>
 * The source field contains the Hbrsrv UUID.
 */
public class HbrServerConnectionStatusAppEvent extends ApplicationEvent {

   private final boolean isConnected;
   
   private final String hostId;

   public HbrServerConnectionStatusAppEvent(String hbrsrvUuid, boolean isConnected, String hostId) {
      super(hbrsrvUuid);
      this.isConnected = isConnected;
      this.hostId = hostId;
   }

   public String getHbrsrvUuid() {
      // The cast holds because the only constructor passes a String as the source.
      return (String) getSource();
   }

   public boolean isConnected() {
      return isConnected;
   }
   
   /**
    * @return host ID that was disconnected/connected.
    */
   public String getHostId() {
      return hostId;
   }

   @Override
   public String toString() {
      // Prints the raw source field, which is the Hbrsrv UUID, with the host ID quoted.
      return new StringBuilder("HbrServerConnectionStatusAppEvent{")
            .append("source=").append(source)
            .append(", hostId='").append(hostId).append('\'')
            .append(", isConnected=").append(isConnected)
            .append('}').toString();
   }
   
}
