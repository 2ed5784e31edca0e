/*
 * Defines the rpoRestoredEvent, an HMS event that carries only its id.
 */
package com.vmware.hms.replication;

import com.vmware.hms.HmsEvent;

public class RpoRestoredEvent extends HmsEvent {
   private static final long serialVersionUID = 1L;

   public RpoRestoredEvent() {
      super("rpoRestoredEvent");
   }
}
