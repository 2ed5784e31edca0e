/*
 * Runs the wrapped updateEntityRecoveryError body when around advice proceeds.
 */
package com.vmware.hms.replication;

import com.vmware.hms.db.entities.FaultEntity;

import org.aspectj.runtime.internal.AroundClosure;

public class SecondaryGroupImpl$AjcClosure75 extends AroundClosure {
   public SecondaryGroupImpl$AjcClosure75(Object[] args) {
      super(args);
   }

   public Object run(Object[] args) {
      Object[] state = this.state;
      // The instance comes from args[0] and the FaultEntity from captured state[1]; null is
      // returned for the void body.
      SecondaryGroupImpl.updateEntityRecoveryError_aroundBody74((SecondaryGroupImpl)args[0], (FaultEntity)state[1]);
      return null;
   }
}
