/*
 * An HmsEvent carrying only the fixed name vmMissingReplicationConfigurationEvent and no fields of
 * its own.
 */
package com.vmware.hms.monitor.vm;

import com.vmware.hms.HmsEvent;

public class VmMissingReplicationConfigurationEvent extends HmsEvent {
   private static final long serialVersionUID = 1L;

   public VmMissingReplicationConfigurationEvent() {
      super("vmMissingReplicationConfigurationEvent");
   }
}
