/*
 * Closure running getOutgoingReplicationsSummaryInternal's body for the around advice, with the
 * manager from args[0] and the single ManagedObjectReference captured in state[1].
 */
package com.vmware.hms;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import org.aspectj.runtime.internal.AroundClosure;

public class ReplicationManagerImpl$AjcClosure9
  extends AroundClosure
{
  public ReplicationManagerImpl$AjcClosure9(Object[] args)
  {
    super(args);
  }
  
  public Object run(Object[] args)
  {
    Object[] state = this.state;
    return ReplicationManagerImpl.getOutgoingReplicationsSummaryInternal_aroundBody8((ReplicationManagerImpl)args[0], (ManagedObjectReference)state[1]);
  }
}
