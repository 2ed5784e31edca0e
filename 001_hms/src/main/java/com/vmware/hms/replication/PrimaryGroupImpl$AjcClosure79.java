/*
 * Lets around advice on secondaryGroupTestRecoveryStateChanged proceed: the group comes from
 * args[0], the new test recovery state from captured slot 1 and the accompanying exception from
 * slot 2.
 */
package com.vmware.hms.replication;

import com.vmware.vim.binding.hms.Group;

import org.aspectj.runtime.internal.AroundClosure;

public class PrimaryGroupImpl$AjcClosure79
  extends AroundClosure
{
  public PrimaryGroupImpl$AjcClosure79(Object[] args)
  {
    super(args);
  }
  
  public Object run(Object[] args)
  {
    Object[] closureState = this.state;
    PrimaryGroupImpl.secondaryGroupTestRecoveryStateChanged_aroundBody78((PrimaryGroupImpl)args[0], (Group.TestRecovery.TestRecoveryState)closureState[1], (Exception)closureState[2]);
    return null;
  }
}
