/*
 * Runs the wrapped updateSuccessfulTestCleanupInternal body when around advice proceeds.
 */
package com.vmware.hms.replication;

import org.aspectj.runtime.internal.AroundClosure;

public class SecondaryGroupImpl$AjcClosure87 extends AroundClosure {
   public SecondaryGroupImpl$AjcClosure87(Object[] args) {
      super(args);
   }

   public Object run(Object[] args) {
      Object[] state = this.state;
      // The instance comes from args[0] and the String from captured state[1]; null is returned
      // because the body is void.
      SecondaryGroupImpl.updateSuccessfulTestCleanupInternal_aroundBody86((SecondaryGroupImpl)args[0], (String)state[1]);
      return null;
   }
}
