/*
 * Runs the wrapped isPausedInternal body when around advice proceeds.
 */
package com.vmware.hms.replication;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class SecondaryGroupImpl$AjcClosure53 extends AroundClosure {
   public SecondaryGroupImpl$AjcClosure53(Object[] args) {
      super(args);
   }

   public Object run(Object[] args) {
      Object[] state = this.state;
      // The instance comes from args[0]; the boolean result is boxed with
      // Conversions.booleanObject because run returns Object.
      return Conversions.booleanObject(SecondaryGroupImpl.isPausedInternal_aroundBody52((SecondaryGroupImpl)args[0]));
   }
}
