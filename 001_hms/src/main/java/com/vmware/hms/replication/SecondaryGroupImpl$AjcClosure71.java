/*
 * Runs the wrapped checkOngoingOperationPreventsRecovery body when around advice proceeds.
 */
package com.vmware.hms.replication;

import org.aspectj.runtime.internal.AroundClosure;

public class SecondaryGroupImpl$AjcClosure71 extends AroundClosure {
   public SecondaryGroupImpl$AjcClosure71(Object[] args) {
      super(args);
   }

   public Object run(Object[] args) {
      Object[] state = this.state;
      // The instance comes from args[0]; null is returned because the body is void.
      SecondaryGroupImpl.checkOngoingOperationPreventsRecovery_aroundBody70((SecondaryGroupImpl)args[0]);
      return null;
   }
}
