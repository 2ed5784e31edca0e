/*
 * Closure running countPrimaryGroupsForSiteTx's body with the manager from args[0] and the String
 * in state[1]. The int result is boxed with Conversions.intObject for run's Object return.
 */
package com.vmware.hms;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class ReplicationManagerImpl$AjcClosure13
  extends AroundClosure
{
  public ReplicationManagerImpl$AjcClosure13(Object[] args)
  {
    super(args);
  }
  
  public Object run(Object[] args)
  {
    Object[] state = this.state;
    return Conversions.intObject(ReplicationManagerImpl.countPrimaryGroupsForSiteTx_aroundBody12((ReplicationManagerImpl)args[0], (String)state[1]));
  }
}
