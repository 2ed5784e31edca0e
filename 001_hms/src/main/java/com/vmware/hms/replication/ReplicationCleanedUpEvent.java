/*
 * Builds the replicationCleanedUpEvent with a single "vm" data pair holding the given string, so
 * receivers can tell which VM was cleaned up.
 */
package com.vmware.hms.replication;

import com.vmware.hms.HmsEvent;
import com.vmware.vim.binding.vim.event.ExtendedEvent;

public class ReplicationCleanedUpEvent extends HmsEvent {
   private static final long serialVersionUID = 1L;

   public ReplicationCleanedUpEvent(String vm) {
      super("replicationCleanedUpEvent");
      final ExtendedEvent.Pair vmEventTag = new ExtendedEvent.Pair();
      vmEventTag.setKey("vm");
      vmEventTag.setValue(vm);

      setData(new ExtendedEvent.Pair[] { vmEventTag });
   }
}
