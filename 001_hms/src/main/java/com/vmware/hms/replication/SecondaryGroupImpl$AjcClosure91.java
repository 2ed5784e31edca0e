/*
 * Runs the wrapped updateFailedRecoveryInternal body when around advice proceeds.
 */
package com.vmware.hms.replication;

import com.vmware.vim.binding.hms.Group;

import org.aspectj.runtime.internal.AroundClosure;

public class SecondaryGroupImpl$AjcClosure91 extends AroundClosure {
   public SecondaryGroupImpl$AjcClosure91(Object[] args) {
      super(args);
   }

   public Object run(Object[] args) {
      Object[] state = this.state;
      // The instance comes from args[0]; the Exception, RecoveryState and String are cast from
      // state[1], state[2] and state[3].
      SecondaryGroupImpl.updateFailedRecoveryInternal_aroundBody90((SecondaryGroupImpl)args[0], (Exception)state[1], (Group.Recovery.RecoveryState)state[2], (String)state[3]);
      return null;
   }
}
