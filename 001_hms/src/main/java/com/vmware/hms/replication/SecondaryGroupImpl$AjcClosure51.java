/*
 * Runs the wrapped removeAndGetVersionTx body when around advice proceeds.
 */
package com.vmware.hms.replication;

import java.util.List;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class SecondaryGroupImpl$AjcClosure51 extends AroundClosure {
   public SecondaryGroupImpl$AjcClosure51(Object[] args) {
      super(args);
   }

   public Object run(Object[] args) {
      Object[] state = this.state;
      // The instance comes from args[0] and the List from captured state[1]; the long result is
      // boxed because run returns Object.
      return Conversions.longObject(SecondaryGroupImpl.removeAndGetVersionTx_aroundBody50((SecondaryGroupImpl)args[0], (List)state[1]));
   }
}
