/*
 * Runs the wrapped updateAndPrefetchSecondaryGroupEntityTx body when around advice proceeds.
 */
package com.vmware.hms.replication;

import org.aspectj.runtime.internal.AroundClosure;

public class SecondaryGroupImpl$AjcClosure9 extends AroundClosure {
   public SecondaryGroupImpl$AjcClosure9(Object[] args) {
      super(args);
   }

   public Object run(Object[] args) {
      Object[] state = this.state;
      // Only the instance from args[0] is passed; null is returned for the void body.
      SecondaryGroupImpl.updateAndPrefetchSecondaryGroupEntityTx_aroundBody8((SecondaryGroupImpl)args[0]);
      return null;
   }
}
