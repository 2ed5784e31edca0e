/*
 * Defines the replicationConfiguredEvent, an HMS event that carries its id and no data.
 */
package com.vmware.hms.replication;

import com.vmware.hms.HmsEvent;

public class ReplicationConfiguredEvent extends HmsEvent {
   private static final long serialVersionUID = 1L;

   public ReplicationConfiguredEvent() {
      super("replicationConfiguredEvent");
   }
}
