/*
 * Runs the wrapped updateStartTestCleanupInternal body when around advice proceeds.
 */
package com.vmware.hms.replication;

import org.aspectj.runtime.internal.AroundClosure;

public class SecondaryGroupImpl$AjcClosure83 extends AroundClosure {
   public SecondaryGroupImpl$AjcClosure83(Object[] args) {
      super(args);
   }

   public Object run(Object[] args) {
      Object[] state = this.state;
      // The instance comes from args[0] and the String from captured state[1]; null is returned
      // for the void body.
      SecondaryGroupImpl.updateStartTestCleanupInternal_aroundBody82((SecondaryGroupImpl)args[0], (String)state[1]);
      return null;
   }
}
