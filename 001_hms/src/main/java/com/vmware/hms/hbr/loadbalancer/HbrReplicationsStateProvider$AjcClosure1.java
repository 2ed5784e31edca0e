/*
 * Extends the AspectJ AroundClosure; run ignores the captured state and returns
 * doCollectHbrReplicationsState called with args[0] as the provider.
 */
package com.vmware.hms.hbr.loadbalancer;

import org.aspectj.runtime.internal.AroundClosure;

public class HbrReplicationsStateProvider$AjcClosure1 extends AroundClosure{
   public HbrReplicationsStateProvider$AjcClosure1(Object[] args) {
      super(args);
   }

   public Object run(Object[] args) {
      Object[] state = super.state;
      return HbrReplicationsStateProvider.doCollectHbrReplicationsState((HbrReplicationsStateProvider) args[0]);
   }
}
