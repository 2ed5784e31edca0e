/*
 * Lets around advice on secondaryGroupRecoveryStateChanged proceed: the group comes from args[0],
 * the recovery state from captured slot 1 and the exception from slot 2.
 */
package com.vmware.hms.replication;

import com.vmware.vim.binding.hms.Group;

import org.aspectj.runtime.internal.AroundClosure;

public class PrimaryGroupImpl$AjcClosure83
  extends AroundClosure
{
  public PrimaryGroupImpl$AjcClosure83(Object[] args)
  {
    super(args);
  }
  
  public Object run(Object[] args)
  {
    Object[] closureState = this.state;
    PrimaryGroupImpl.secondaryGroupRecoveryStateChanged_aroundBody82((PrimaryGroupImpl)args[0], (Group.Recovery.RecoveryState)closureState[1], (Exception)closureState[2]);
    return null;
  }
}
