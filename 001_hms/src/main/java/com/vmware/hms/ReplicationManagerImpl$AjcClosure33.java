/*
 * Closure running detachSourceVms's body. Unlike the returning closures, it reads the manager from
 * state[0] and also passes the Future and JoinPoint captured in state[2] and state[3]. It returns
 * null because the body is void.
 */
package com.vmware.hms;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class ReplicationManagerImpl$AjcClosure33
  extends AroundClosure
{
  public ReplicationManagerImpl$AjcClosure33(Object[] args)
  {
    super(args);
  }
  
  public Object run(Object[] args)
  {
    Object[] state = this.state;
    ReplicationManagerImpl.detachSourceVms_aroundBody32((ReplicationManagerImpl)state[0], (ManagedObjectReference[])state[1], (Future)state[2], (JoinPoint)state[3]);return null;
  }
}
