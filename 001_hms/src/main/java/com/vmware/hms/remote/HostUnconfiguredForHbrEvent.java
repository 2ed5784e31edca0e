/*
 * HmsEvent keyed hostUnconfiguredForHbrEvent with one data pair, hostMoId, holding the given host
 * string; the pair is built as a plain ExtendedEvent.Pair instead of an HmsEventDataPair.
 */
package com.vmware.hms.remote;

import com.vmware.hms.HmsEvent;
import com.vmware.vim.binding.vim.event.ExtendedEvent;

/**
 * Event on host unconfigured for HBR
 */
public class HostUnconfiguredForHbrEvent extends HmsEvent {
   private static final long serialVersionUID = 1L;

   public HostUnconfiguredForHbrEvent(String host) {
      super("hostUnconfiguredForHbrEvent");
      ExtendedEvent.Pair hostEvent = new ExtendedEvent.Pair();
      hostEvent.setKey("hostMoId");
      hostEvent.setValue(host);
      setData(new ExtendedEvent.Pair[] {hostEvent});
   }
}
