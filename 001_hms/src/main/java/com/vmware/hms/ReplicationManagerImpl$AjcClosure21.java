/*
 * Closure running findGroupsConfigurationInProgress's body for the around advice; the body takes
 * only the manager from args[0] and needs no captured arguments.
 */
package com.vmware.hms;

import org.aspectj.runtime.internal.AroundClosure;

public class ReplicationManagerImpl$AjcClosure21
  extends AroundClosure
{
  public ReplicationManagerImpl$AjcClosure21(Object[] args)
  {
    super(args);
  }
  
  public Object run(Object[] args)
  {
    Object[] state = this.state;
    return ReplicationManagerImpl.findGroupsConfigurationInProgress_aroundBody20((ReplicationManagerImpl)args[0]);
  }
}
