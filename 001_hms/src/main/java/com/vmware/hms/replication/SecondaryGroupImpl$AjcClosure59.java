/*
 * Runs the wrapped updateGroupLastError body when around advice proceeds.
 */
package com.vmware.hms.replication;

import org.aspectj.runtime.internal.AroundClosure;

public class SecondaryGroupImpl$AjcClosure59 extends AroundClosure {
   public SecondaryGroupImpl$AjcClosure59(Object[] args) {
      super(args);
   }

   public Object run(Object[] args) {
      Object[] state = this.state;
      // The instance comes from args[0] and the Exception from state[1]; the body's result is
      // returned unchanged.
      return SecondaryGroupImpl.updateGroupLastError_aroundBody58((SecondaryGroupImpl)args[0], (Exception)state[1]);
   }
}
