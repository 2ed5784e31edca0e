/*
 * Lets around advice on cleanupRecoveryVmNicEntities proceed, running the body on the group in
 * args[0]; run returns null since the body returns nothing.
 */
package com.vmware.hms.replication;

import org.aspectj.runtime.internal.AroundClosure;

public class PrimaryGroupImpl$AjcClosure81
  extends AroundClosure
{
  public PrimaryGroupImpl$AjcClosure81(Object[] args)
  {
    super(args);
  }
  
  public Object run(Object[] args)
  {
    Object[] closureState = this.state;
    PrimaryGroupImpl.cleanupRecoveryVmNicEntities_aroundBody80((PrimaryGroupImpl)args[0]);
    return null;
  }
}
