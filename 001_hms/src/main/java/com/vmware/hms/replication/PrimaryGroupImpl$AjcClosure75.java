/*
 * Lets around advice on mergeHbrServerEntityLocked proceed: the group comes from args[0], the
 * HbrServer.ExtendedInfo from captured state slot 1, and the body's result is returned.
 */
package com.vmware.hms.replication;

import com.vmware.vim.binding.hms.remote.HbrServer;

import org.aspectj.runtime.internal.AroundClosure;

public class PrimaryGroupImpl$AjcClosure75
  extends AroundClosure
{
  public PrimaryGroupImpl$AjcClosure75(Object[] args)
  {
    super(args);
  }
  
  public Object run(Object[] args)
  {
    Object[] closureState = this.state;
    return PrimaryGroupImpl.mergeHbrServerEntityLocked_aroundBody74((PrimaryGroupImpl)args[0], (HbrServer.ExtendedInfo)closureState[1]);
  }
}
