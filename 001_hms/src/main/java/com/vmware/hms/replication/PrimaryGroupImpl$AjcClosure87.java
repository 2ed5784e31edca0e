/*
 * Lets around advice on clearDirtyFlagTx proceed, running the body on the group in args[0] and
 * returning null.
 */
package com.vmware.hms.replication;

import org.aspectj.runtime.internal.AroundClosure;

public class PrimaryGroupImpl$AjcClosure87
  extends AroundClosure
{
  public PrimaryGroupImpl$AjcClosure87(Object[] args)
  {
    super(args);
  }
  
  public Object run(Object[] args)
  {
    Object[] closureState = this.state;
    PrimaryGroupImpl.clearDirtyFlagTx_aroundBody86((PrimaryGroupImpl)args[0]);
    return null;
  }
}
