/*
 * Runs the wrapped updateSecondaryGroupTx body when around advice proceeds.
 */
package com.vmware.hms.replication;

import com.vmware.hms.db.entities.SecondaryGroupEntity;

import org.aspectj.runtime.internal.AroundClosure;

public class SecondaryGroupImpl$AjcClosure7 extends AroundClosure {
   public SecondaryGroupImpl$AjcClosure7(Object[] args) {
      super(args);
   }

   public Object run(Object[] args) {
      Object[] state = this.state;
      // The instance comes from args[0] and the SecondaryGroupEntity from captured state[1]; the
      // body's result is returned as is.
      return SecondaryGroupImpl.updateSecondaryGroupTx_aroundBody6((SecondaryGroupImpl)args[0], (SecondaryGroupEntity)state[1]);
   }
}
