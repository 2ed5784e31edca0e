/*
 * Runs the wrapped calculateAndUpdateGroupStatusTx body when around advice proceeds.
 */
package com.vmware.hms.replication;

import org.aspectj.runtime.internal.AroundClosure;

public class SecondaryGroupImpl$AjcClosure61 extends AroundClosure {
   public SecondaryGroupImpl$AjcClosure61(Object[] args) {
      super(args);
   }

   public Object run(Object[] args) {
      Object[] state = this.state;
      // Only the instance is passed, from args[0]; null is returned for the void body.
      SecondaryGroupImpl.calculateAndUpdateGroupStatusTx_aroundBody60((SecondaryGroupImpl)args[0]);
      return null;
   }
}
