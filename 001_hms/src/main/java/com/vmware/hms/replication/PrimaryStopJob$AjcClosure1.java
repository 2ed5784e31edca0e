/*
 * Lets around advice on loadGroupTx proceed, taking the job from args[0] and the group from
 * captured state slot 1.
 */
package com.vmware.hms.replication;

import org.aspectj.runtime.internal.AroundClosure;

public class PrimaryStopJob$AjcClosure1
  extends AroundClosure
{
  public PrimaryStopJob$AjcClosure1(Object[] args)
  {
    super(args);
  }
  
  public Object run(Object[] args)
  {
    Object[] closureState = this.state;
    PrimaryStopJob.loadGroupTxBody((PrimaryStopJob)args[0], (PrimaryGroupImpl)closureState[1]);
    return null;
  }
}
