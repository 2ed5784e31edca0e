/*
 * Runs the wrapped updateSuccessfulTestRecoveryInternal body when around advice proceeds.
 */
package com.vmware.hms.replication;

import org.aspectj.runtime.internal.AroundClosure;

public class SecondaryGroupImpl$AjcClosure89 extends AroundClosure {
   public SecondaryGroupImpl$AjcClosure89(Object[] args) {
      super(args);
   }

   public Object run(Object[] args) {
      Object[] state = this.state;
      // The instance comes from args[0] and the Strings from state[1] and state[2]; null is
      // returned for the void body.
      SecondaryGroupImpl.updateSuccessfulTestRecoveryInternal_aroundBody88((SecondaryGroupImpl)args[0], (String)state[1], (String)state[2]);
      return null;
   }
}
