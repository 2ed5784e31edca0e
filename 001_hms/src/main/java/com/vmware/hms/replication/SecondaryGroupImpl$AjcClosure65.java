/*
 * Runs the wrapped existsPrimaryGroup body when around advice proceeds.
 */
package com.vmware.hms.replication;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class SecondaryGroupImpl$AjcClosure65 extends AroundClosure {
   public SecondaryGroupImpl$AjcClosure65(Object[] args) {
      super(args);
   }

   public Object run(Object[] args) {
      Object[] state = this.state;
      // The instance comes from args[0] and the String from captured state[1]; the boolean answer
      // is boxed for run's Object return.
      return Conversions.booleanObject(SecondaryGroupImpl.existsPrimaryGroup_aroundBody64((SecondaryGroupImpl)args[0], (String)state[1]));
   }
}
