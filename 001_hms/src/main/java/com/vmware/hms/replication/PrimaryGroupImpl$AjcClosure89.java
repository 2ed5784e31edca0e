/*
 * Lets around advice on createVcVmReplicationTags proceed, running the body on the group in
 * args[0] and returning null.
 */
package com.vmware.hms.replication;

import org.aspectj.runtime.internal.AroundClosure;

public class PrimaryGroupImpl$AjcClosure89
  extends AroundClosure
{
  public PrimaryGroupImpl$AjcClosure89(Object[] args)
  {
    super(args);
  }
  
  public Object run(Object[] args)
  {
    Object[] closureState = this.state;
    PrimaryGroupImpl.createVcVmReplicationTags_aroundBody88((PrimaryGroupImpl)args[0]);
    return null;
  }
}
