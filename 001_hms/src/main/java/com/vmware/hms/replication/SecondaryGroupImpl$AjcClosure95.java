/*
 * Runs the wrapped updateTestRecoveryStateInternal body when around advice proceeds.
 */
package com.vmware.hms.replication;

import com.vmware.vim.binding.hms.Group;

import org.aspectj.runtime.internal.AroundClosure;

public class SecondaryGroupImpl$AjcClosure95 extends AroundClosure {
   public SecondaryGroupImpl$AjcClosure95(Object[] args) {
      super(args);
   }

   public Object run(Object[] args) {
      Object[] state = this.state;
      // Here the state comes before the Exception: state[1] is cast to TestRecoveryState, state[2]
      // to Exception and state[3] to String.
      SecondaryGroupImpl.updateTestRecoveryStateInternal_aroundBody94((SecondaryGroupImpl)args[0], (Group.TestRecovery.TestRecoveryState)state[1], (Exception)state[2], (String)state[3]);
      return null;
   }
}
