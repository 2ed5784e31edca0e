/*
 * Lets around advice on onPrimaryReplicationError proceed, passing the group from args[0] and the
 * exception from captured slot 1.
 */
package com.vmware.hms.replication;

import org.aspectj.runtime.internal.AroundClosure;

public class PrimaryGroupImpl$AjcClosure91
  extends AroundClosure
{
  public PrimaryGroupImpl$AjcClosure91(Object[] args)
  {
    super(args);
  }
  
  public Object run(Object[] args)
  {
    Object[] closureState = this.state;
    PrimaryGroupImpl.onPrimaryReplicationError_aroundBody90((PrimaryGroupImpl)args[0], (Exception)closureState[1]);
    return null;
  }
}
