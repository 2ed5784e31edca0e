/*
 * A closure whose run calls findPrimaryGroupEntity_aroundBody0 with the HbrEventsMonitor from
 * args[0] and the String VM id held in state slot 1.
 */
package com.vmware.hms.monitor.impl;

import org.aspectj.runtime.internal.AroundClosure;

public class HbrEventsMonitor$AjcClosure1 extends AroundClosure {
   public HbrEventsMonitor$AjcClosure1(Object[] args) {
      super(args);
   }

   public Object run(Object[] args) {
      Object[] state = super.state;
      return HbrEventsMonitor.findPrimaryGroupEntity_aroundBody0((HbrEventsMonitor)args[0], (String)state[1]);
   }
}
