/*
 * Runs the wrapped checkOngoingOperationPreventingFinishExternalTestWorkflow body when around
 * advice proceeds.
 */
package com.vmware.hms.replication;

import com.vmware.vim.binding.hms.Group;

import org.aspectj.runtime.internal.AroundClosure;

public class SecondaryGroupImpl$AjcClosure73 extends AroundClosure {
   public SecondaryGroupImpl$AjcClosure73(Object[] args) {
      super(args);
   }

   public Object run(Object[] args) {
      Object[] state = this.state;
      // The instance comes from args[0]; the TestRecoveryState argument is the one captured in
      // state[1] when the closure was built.
      SecondaryGroupImpl.checkOngoingOperationPreventingFinishExternalTestWorkflow_aroundBody72((SecondaryGroupImpl)args[0], (Group.TestRecovery.TestRecoveryState)state[1]);
      return null;
   }
}
