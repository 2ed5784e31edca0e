/*
 * Closure running countSecondaryGroupsTx's body with the manager from args[0] and no other
 * arguments. Its int result is boxed with Conversions.intObject for run's Object return.
 */
package com.vmware.hms;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class ReplicationManagerImpl$AjcClosure25
  extends AroundClosure
{
  public ReplicationManagerImpl$AjcClosure25(Object[] args)
  {
    super(args);
  }
  
  public Object run(Object[] args)
  {
    Object[] state = this.state;
    return Conversions.intObject(ReplicationManagerImpl.countSecondaryGroupsTx_aroundBody24((ReplicationManagerImpl)args[0]));
  }
}
