/*
 * Closure for doFindReplicationGroup's around advice: takes the manager from args[0] and the
 * ManagedObjectReference array from captured state[1], returning the body's result unchanged.
 */
package com.vmware.hms;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import org.aspectj.runtime.internal.AroundClosure;

public class ReplicationManagerImpl$AjcClosure1
  extends AroundClosure
{
  public ReplicationManagerImpl$AjcClosure1(Object[] args)
  {
    super(args);
  }
  
  public Object run(Object[] args)
  {
    Object[] state = this.state;
    return ReplicationManagerImpl.doFindReplicationGroup_aroundBody0((ReplicationManagerImpl)args[0], (ManagedObjectReference[])state[1]);
  }
}
