/*
 * Runs the wrapped getRecoveryInfo body when around advice proceeds.
 */
package com.vmware.hms.replication;

import org.aspectj.runtime.internal.AroundClosure;

public class SecondaryGroupImpl$AjcClosure81 extends AroundClosure {
   public SecondaryGroupImpl$AjcClosure81(Object[] args) {
      super(args);
   }

   public Object run(Object[] args) {
      Object[] state = this.state;
      // Only the instance from args[0] is passed, and the body's result is returned directly.
      return SecondaryGroupImpl.getRecoveryInfo_aroundBody80((SecondaryGroupImpl)args[0]);
   }
}
