/*
 * An HmsEvent carrying only the fixed name vmReplicationConfigurationRemovedEvent and no fields of
 * its own.
 */
package com.vmware.hms.monitor.vm;

import com.vmware.hms.HmsEvent;

public class VmReplicationConfigurationRemovedEvent extends HmsEvent {
   private static final long serialVersionUID = 1L;

   public VmReplicationConfigurationRemovedEvent() {
      super("vmReplicationConfigurationRemovedEvent");
   }
}
