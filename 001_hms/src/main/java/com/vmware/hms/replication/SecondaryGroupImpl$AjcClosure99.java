/*
 * Runs the wrapped setDataSetsEnabled body when around advice proceeds.
 */
package com.vmware.hms.replication;

import com.vmware.vim.vmomi.core.Future;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class SecondaryGroupImpl$AjcClosure99 extends AroundClosure {
   public SecondaryGroupImpl$AjcClosure99(Object[] args) {
      super(args);
   }

   public Object run(Object[] args) {
      Object[] state = this.state;
      // state[1] is a boxed Boolean that Conversions.booleanValue unwraps, and state[2] is the
      // Future passed on; the instance comes from args[0].
      SecondaryGroupImpl.setDataSetsEnabled_aroundBody98((SecondaryGroupImpl)args[0], Conversions.booleanValue(state[1]), (Future)state[2]);
      return null;
   }
}
