/*
 * Runs the wrapped updateSuccessfulRecoveryInternal body when around advice proceeds.
 */
package com.vmware.hms.replication;

import org.aspectj.runtime.internal.AroundClosure;

public class SecondaryGroupImpl$AjcClosure85 extends AroundClosure {
   public SecondaryGroupImpl$AjcClosure85(Object[] args) {
      super(args);
   }

   public Object run(Object[] args) {
      Object[] state = this.state;
      // The instance comes from args[0]; the two String arguments come from state[1] and state[2],
      // in that order.
      SecondaryGroupImpl.updateSuccessfulRecoveryInternal_aroundBody84((SecondaryGroupImpl)args[0], (String)state[1], (String)state[2]);
      return null;
   }
}
