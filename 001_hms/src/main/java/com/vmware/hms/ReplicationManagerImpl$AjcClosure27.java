/*
 * Closure running readSecondaryGroupsMoIdsTx's body with the manager from args[0]. Its two int
 * arguments are unboxed from state[1] and state[2] with Conversions.intValue.
 */
package com.vmware.hms;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class ReplicationManagerImpl$AjcClosure27
  extends AroundClosure
{
  public ReplicationManagerImpl$AjcClosure27(Object[] args)
  {
    super(args);
  }
  
  public Object run(Object[] args)
  {
    Object[] state = this.state;
    return ReplicationManagerImpl.readSecondaryGroupsMoIdsTx_aroundBody26((ReplicationManagerImpl)args[0], Conversions.intValue(state[1]), Conversions.intValue(state[2]));
  }
}
