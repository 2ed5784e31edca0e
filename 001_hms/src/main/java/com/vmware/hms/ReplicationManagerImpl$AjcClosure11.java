/*
 * Closure running getOutgoingReplicationIssuesInternal's body for the around advice, with the
 * manager from args[0] and the String captured in state[1].
 */
package com.vmware.hms;

import org.aspectj.runtime.internal.AroundClosure;

public class ReplicationManagerImpl$AjcClosure11
  extends AroundClosure
{
  public ReplicationManagerImpl$AjcClosure11(Object[] args)
  {
    super(args);
  }
  
  public Object run(Object[] args)
  {
    Object[] state = this.state;
    return ReplicationManagerImpl.getOutgoingReplicationIssuesInternal_aroundBody10((ReplicationManagerImpl)args[0], (String)state[1]);
  }
}
