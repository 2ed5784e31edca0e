/*
 * Defines the replicationUnconfiguredEvent, an HMS event that carries only its id and no data
 * pairs.
 */
package com.vmware.hms.replication;

import com.vmware.hms.HmsEvent;

public class ReplicationUnconfiguredEvent extends HmsEvent {
   private static final long serialVersionUID = 1L;

   public ReplicationUnconfiguredEvent() {
      super("replicationUnconfiguredEvent");
   }
}
