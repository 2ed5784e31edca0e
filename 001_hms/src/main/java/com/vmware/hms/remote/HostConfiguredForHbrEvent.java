/*
 * HmsEvent keyed hostConfiguredForHbrEvent that carries no data pairs.
 */
package com.vmware.hms.remote;

import com.vmware.hms.HmsEvent;

/**
 * Event of configuring a host for HBR
 */
public class HostConfiguredForHbrEvent extends HmsEvent {

   private static final long serialVersionUID = 1L;

   public HostConfiguredForHbrEvent() {
      super("hostConfiguredForHbrEvent");
   }
}
