/*
 * Runs the wrapped doRefreshCurrentIssues body when around advice proceeds.
 */
package com.vmware.hms.replication;

import org.aspectj.runtime.internal.AroundClosure;

public class SecondaryGroupImpl$AjcClosure67 extends AroundClosure {
   public SecondaryGroupImpl$AjcClosure67(Object[] args) {
      super(args);
   }

   public Object run(Object[] args) {
      Object[] state = this.state;
      SecondaryGroupImpl.doRefreshCurrentIssues_aroundBody66((SecondaryGroupImpl)args[0]);
      // Null is returned because the body produces no value.
      return null;
   }
}
