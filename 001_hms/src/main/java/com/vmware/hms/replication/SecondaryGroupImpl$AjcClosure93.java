/*
 * Runs the wrapped updateFailedTestInternal body when around advice proceeds.
 */
package com.vmware.hms.replication;

import com.vmware.vim.binding.hms.Group;

import org.aspectj.runtime.internal.AroundClosure;

public class SecondaryGroupImpl$AjcClosure93 extends AroundClosure {
   public SecondaryGroupImpl$AjcClosure93(Object[] args) {
      super(args);
   }

   public Object run(Object[] args) {
      Object[] state = this.state;
      // The instance comes from args[0]; the Exception, TestRecoveryState and String come from
      // state[1], state[2] and state[3], and null is returned.
      SecondaryGroupImpl.updateFailedTestInternal_aroundBody92((SecondaryGroupImpl)args[0], (Exception)state[1], (Group.TestRecovery.TestRecoveryState)state[2], (String)state[3]);
      return null;
   }
}
