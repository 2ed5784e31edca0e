/*
 * Lets around advice on secondaryGroupStatusChangedTx proceed with the group in args[0] and the
 * VersionedGroupStatus from captured slot 1, boxing the boolean result.
 */
package com.vmware.hms.replication;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class PrimaryGroupImpl$AjcClosure85
  extends AroundClosure
{
  public PrimaryGroupImpl$AjcClosure85(Object[] args)
  {
    super(args);
  }
  
  public Object run(Object[] args)
  {
    Object[] closureState = this.state;
    // Conversions.booleanObject boxes the primitive result because run must return an Object.
    return Conversions.booleanObject(PrimaryGroupImpl.secondaryGroupStatusChangedTx_aroundBody84((PrimaryGroupImpl)args[0], (VersionedGroupStatus)closureState[1]));
  }
}
