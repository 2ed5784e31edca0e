/*
 * Runs the wrapped checkOngoingMoveToHbr body when around advice proceeds.
 */
package com.vmware.hms.replication;

import org.aspectj.runtime.internal.AroundClosure;

public class SecondaryGroupImpl$AjcClosure69 extends AroundClosure {
   public SecondaryGroupImpl$AjcClosure69(Object[] args) {
      super(args);
   }

   public Object run(Object[] args) {
      Object[] state = this.state;
      // Only the instance from args[0] is needed; null is returned for the void body.
      SecondaryGroupImpl.checkOngoingMoveToHbr_aroundBody68((SecondaryGroupImpl)args[0]);
      return null;
   }
}
