/*
 * Lets around advice on doRefreshCurrentIssues proceed, calling the body on the group in args[0]
 * and returning null because the body returns nothing.
 */
package com.vmware.hms.replication;

import org.aspectj.runtime.internal.AroundClosure;

public class PrimaryGroupImpl$AjcClosure77
  extends AroundClosure
{
  public PrimaryGroupImpl$AjcClosure77(Object[] args)
  {
    super(args);
  }
  
  public Object run(Object[] args)
  {
    Object[] closureState = this.state;
    PrimaryGroupImpl.doRefreshCurrentIssues_aroundBody76((PrimaryGroupImpl)args[0]);
    return null;
  }
}
