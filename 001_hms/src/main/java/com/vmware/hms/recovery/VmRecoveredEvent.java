/*
 * Event named "vmRecoveredEvent" whose only data is one pair, with key "vm" and the recovered VM's
 * managed-object id as its value.
 */
package com.vmware.hms.recovery;

import com.vmware.hms.HmsEvent;
import com.vmware.vim.binding.vim.event.ExtendedEvent;

public class VmRecoveredEvent extends HmsEvent {

   private static final long serialVersionUID = 1L;

   public VmRecoveredEvent(final String vmMoId) {
      super("vmRecoveredEvent");

      final ExtendedEvent.Pair vm = new ExtendedEvent.Pair();
      vm.setKey("vm");
      vm.setValue(vmMoId);
      setData(new ExtendedEvent.Pair[] { vm });
   }

}
