/*
 * Runs the wrapped vmVirtualHardwareVersionChangedInternal body when around advice proceeds.
 */
package com.vmware.hms.replication;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import org.aspectj.runtime.internal.AroundClosure;

public class SecondaryGroupImpl$AjcClosure55 extends AroundClosure {
   public SecondaryGroupImpl$AjcClosure55(Object[] args) {
      super(args);
   }

   public Object run(Object[] args) {
      Object[] state = this.state;
      // The instance comes from args[0]; the reference and the string are the arguments captured
      // in state[1] and state[2].
      SecondaryGroupImpl.vmVirtualHardwareVersionChangedInternal_aroundBody54((SecondaryGroupImpl)args[0], (ManagedObjectReference)state[1], (String)state[2]);
      return null;
   }
}
