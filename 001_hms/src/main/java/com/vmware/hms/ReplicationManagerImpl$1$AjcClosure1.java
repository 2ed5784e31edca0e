/*
 * Closure that the transaction aspect's around advice calls to run the reader's read body, taking
 * the reader from args[0] and returning null.
 */
package com.vmware.hms;

import org.aspectj.runtime.internal.AroundClosure;

public class ReplicationManagerImpl$1$AjcClosure1
  extends AroundClosure
{
  public ReplicationManagerImpl$1$AjcClosure1(Object[] args)
  {
    super(args);
  }
  
  public Object run(Object[] args)
  {
    Object[] state = this.state;
    ReplicationManagerImpl$GroupInfoPageReader.read_aroundBody0((ReplicationManagerImpl$GroupInfoPageReader)args[0]);return null;
  }
}
