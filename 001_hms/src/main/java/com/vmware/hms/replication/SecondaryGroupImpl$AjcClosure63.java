/*
 * Runs the wrapped isCommitted body when around advice proceeds.
 */
package com.vmware.hms.replication;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class SecondaryGroupImpl$AjcClosure63 extends AroundClosure {
   public SecondaryGroupImpl$AjcClosure63(Object[] args) {
      super(args);
   }

   public Object run(Object[] args) {
      Object[] state = this.state;
      // Takes the instance from args[0] and boxes the boolean result, since run must return
      // Object.
      return Conversions.booleanObject(SecondaryGroupImpl.isCommitted_aroundBody62((SecondaryGroupImpl)args[0]));
   }
}
