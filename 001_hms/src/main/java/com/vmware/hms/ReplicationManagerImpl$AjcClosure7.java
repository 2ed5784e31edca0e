/*
 * Closure running getExtendedGroupInfo's body. The manager, ManagedObjectReference array, Future
 * and JoinPoint come from state[0] through state[3] rather than args, and null is returned.
 */
package com.vmware.hms;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class ReplicationManagerImpl$AjcClosure7
  extends AroundClosure
{
  public ReplicationManagerImpl$AjcClosure7(Object[] args)
  {
    super(args);
  }
  
  public Object run(Object[] args)
  {
    Object[] state = this.state;
    ReplicationManagerImpl.getExtendedGroupInfo_aroundBody6((ReplicationManagerImpl)state[0], (ManagedObjectReference[])state[1], (Future)state[2], (JoinPoint)state[3]);return null;
  }
}
