/*
 * Runs the wrapped clearDirtyFlagTx body when around advice proceeds.
 */
package com.vmware.hms.replication;

import org.aspectj.runtime.internal.AroundClosure;

public class SecondaryGroupImpl$AjcClosure97 extends AroundClosure {
   public SecondaryGroupImpl$AjcClosure97(Object[] args) {
      super(args);
   }

   public Object run(Object[] args) {
      Object[] state = this.state;
      // Only the instance from args[0] is passed; null is returned for the void body.
      SecondaryGroupImpl.clearDirtyFlagTx_aroundBody96((SecondaryGroupImpl)args[0]);
      return null;
   }
}
