/*
 * Closure running findOutgoingGroupsEnabledForReplication's body for the around advice, passing
 * only the manager from args[0] and returning the body's result.
 */
package com.vmware.hms;

import org.aspectj.runtime.internal.AroundClosure;

public class ReplicationManagerImpl$AjcClosure29
  extends AroundClosure
{
  public ReplicationManagerImpl$AjcClosure29(Object[] args)
  {
    super(args);
  }
  
  public Object run(Object[] args)
  {
    Object[] state = this.state;
    return ReplicationManagerImpl.findOutgoingGroupsEnabledForReplication_aroundBody28((ReplicationManagerImpl)args[0]);
  }
}
