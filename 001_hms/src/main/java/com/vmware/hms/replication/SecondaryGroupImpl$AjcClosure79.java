/*
 * Runs the wrapped updateStartRecoveryInternal body when around advice proceeds.
 */
package com.vmware.hms.replication;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class SecondaryGroupImpl$AjcClosure79 extends AroundClosure {
   public SecondaryGroupImpl$AjcClosure79(Object[] args) {
      super(args);
   }

   public Object run(Object[] args) {
      Object[] state = this.state;
      // state[1] holds a boxed Boolean that Conversions.booleanValue unwraps to the primitive
      // parameter; the String comes from state[2].
      return SecondaryGroupImpl.updateStartRecoveryInternal_aroundBody78((SecondaryGroupImpl)args[0], Conversions.booleanValue(state[1]), (String)state[2]);
   }
}
