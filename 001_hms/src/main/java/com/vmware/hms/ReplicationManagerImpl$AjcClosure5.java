/*
 * Closure running getGroupInfo's body. It takes the manager from state[0], the
 * ManagedObjectReference array from state[1], and the Future and JoinPoint from state[2] and
 * state[3], returning null.
 */
package com.vmware.hms;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class ReplicationManagerImpl$AjcClosure5
  extends AroundClosure
{
  public ReplicationManagerImpl$AjcClosure5(Object[] args)
  {
    super(args);
  }
  
  public Object run(Object[] args)
  {
    Object[] state = this.state;
    ReplicationManagerImpl.getGroupInfo_aroundBody4((ReplicationManagerImpl)state[0], (ManagedObjectReference[])state[1], (Future)state[2], (JoinPoint)state[3]);return null;
  }
}
