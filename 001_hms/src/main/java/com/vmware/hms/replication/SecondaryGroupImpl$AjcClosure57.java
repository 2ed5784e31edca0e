/*
 * Runs the wrapped updateGroup body when around advice proceeds, taking the instance from args[0].
 */
package com.vmware.hms.replication;

import org.aspectj.runtime.internal.AroundClosure;

public class SecondaryGroupImpl$AjcClosure57 extends AroundClosure {
   public SecondaryGroupImpl$AjcClosure57(Object[] args) {
      super(args);
   }

   public Object run(Object[] args) {
      Object[] state = this.state;
      SecondaryGroupImpl.updateGroup_aroundBody56((SecondaryGroupImpl)args[0]);
      // Null is returned because the body produces no value.
      return null;
   }
}
