/*
 * Closure running readPrimaryGroupsMoIdsForSiteTx's body for the around advice. The manager comes
 * from args[0]. state[1] and state[2] are unboxed to int with Conversions.intValue, and state[3]
 * and state[4] supply the String and SortingSpec array.
 */
package com.vmware.hms;

import com.vmware.vim.binding.hms.SortingSpec;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class ReplicationManagerImpl$AjcClosure15
  extends AroundClosure
{
  public ReplicationManagerImpl$AjcClosure15(Object[] args)
  {
    super(args);
  }
  
  public Object run(Object[] args)
  {
    Object[] state = this.state;
    return ReplicationManagerImpl.readPrimaryGroupsMoIdsForSiteTx_aroundBody14((ReplicationManagerImpl)args[0], Conversions.intValue(state[1]), Conversions.intValue(state[2]), (String)state[3], (SortingSpec[])state[4]);
  }
}
