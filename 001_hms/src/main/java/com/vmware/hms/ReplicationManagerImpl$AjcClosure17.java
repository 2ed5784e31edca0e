/*
 * Closure running doGetVmPage's body with the manager from args[0] and the String from state[1].
 * Two ints are unboxed from state[2] and state[3]; the result passes through unchanged.
 */
package com.vmware.hms;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class ReplicationManagerImpl$AjcClosure17
  extends AroundClosure
{
  public ReplicationManagerImpl$AjcClosure17(Object[] args)
  {
    super(args);
  }
  
  public Object run(Object[] args)
  {
    Object[] state = this.state;
    return ReplicationManagerImpl.doGetVmPage_aroundBody16((ReplicationManagerImpl)args[0], (String)state[1], Conversions.intValue(state[2]), Conversions.intValue(state[3]));
  }
}
