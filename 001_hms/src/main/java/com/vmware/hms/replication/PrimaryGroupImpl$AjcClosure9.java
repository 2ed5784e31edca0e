/*
 * Lets around advice on checkNotRecovered proceed, running the body on the group in args[0] and
 * returning null.
 */
package com.vmware.hms.replication;

import org.aspectj.runtime.internal.AroundClosure;

public class PrimaryGroupImpl$AjcClosure9
  extends AroundClosure
{
  public PrimaryGroupImpl$AjcClosure9(Object[] args)
  {
    super(args);
  }
  
  public Object run(Object[] args)
  {
    Object[] closureState = this.state;
    PrimaryGroupImpl.checkNotRecovered_aroundBody8((PrimaryGroupImpl)args[0]);
    return null;
  }
}
