/*
 * Runs the wrapped updateEntityTestRecoveryError body when around advice proceeds.
 */
package com.vmware.hms.replication;

import com.vmware.hms.db.entities.FaultEntity;

import org.aspectj.runtime.internal.AroundClosure;

public class SecondaryGroupImpl$AjcClosure77 extends AroundClosure {
   public SecondaryGroupImpl$AjcClosure77(Object[] args) {
      super(args);
   }

   public Object run(Object[] args) {
      Object[] state = this.state;
      // The instance comes from args[0] and the FaultEntity from captured state[1]; because the
      // body is void, run returns null.
      SecondaryGroupImpl.updateEntityTestRecoveryError_aroundBody76((SecondaryGroupImpl)args[0], (FaultEntity)state[1]);
      return null;
   }
}
