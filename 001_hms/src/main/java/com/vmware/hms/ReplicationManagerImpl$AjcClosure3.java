/*
 * Closure running findPrimaryGroupTx's body with the manager from args[0] and the Object in
 * state[1], passed on without a cast.
 */
package com.vmware.hms;

import org.aspectj.runtime.internal.AroundClosure;

public class ReplicationManagerImpl$AjcClosure3
  extends AroundClosure
{
  public ReplicationManagerImpl$AjcClosure3(Object[] args)
  {
    super(args);
  }
  
  public Object run(Object[] args)
  {
    Object[] state = this.state;
    return ReplicationManagerImpl.findPrimaryGroupTx_aroundBody2((ReplicationManagerImpl)args[0], state[1]);
  }
}
