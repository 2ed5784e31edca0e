/*
 * Closure running findGroupsWithMissingHbrServerInfo's body for the around advice; only the
 * manager from args[0] is passed, and the result returns unchanged.
 */
package com.vmware.hms;

import org.aspectj.runtime.internal.AroundClosure;

public class ReplicationManagerImpl$AjcClosure23
  extends AroundClosure
{
  public ReplicationManagerImpl$AjcClosure23(Object[] args)
  {
    super(args);
  }
  
  public Object run(Object[] args)
  {
    Object[] state = this.state;
    return ReplicationManagerImpl.findGroupsWithMissingHbrServerInfo_aroundBody22((ReplicationManagerImpl)args[0]);
  }
}
