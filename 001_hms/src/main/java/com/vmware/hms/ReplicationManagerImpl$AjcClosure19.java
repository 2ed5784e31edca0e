/*
 * Closure running doGetVmInfoPage's body with the manager from args[0] and the String from
 * state[1]. The ints from state[2] and state[3] are unboxed with Conversions.intValue before the
 * call.
 */
package com.vmware.hms;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class ReplicationManagerImpl$AjcClosure19
  extends AroundClosure
{
  public ReplicationManagerImpl$AjcClosure19(Object[] args)
  {
    super(args);
  }
  
  public Object run(Object[] args)
  {
    Object[] state = this.state;
    return ReplicationManagerImpl.doGetVmInfoPage_aroundBody18((ReplicationManagerImpl)args[0], (String)state[1], Conversions.intValue(state[2]), Conversions.intValue(state[3]));
  }
}
