/*
 * Lets around advice on postGroupRemovedEvent proceed, taking the job from args[0] and the MOID
 * value from captured slot 1.
 */
package com.vmware.hms.replication;

import org.aspectj.runtime.internal.AroundClosure;

public class PrimaryStopJob$AjcClosure3
  extends AroundClosure
{
  public PrimaryStopJob$AjcClosure3(Object[] args)
  {
    super(args);
  }
  
  public Object run(Object[] args)
  {
    Object[] closureState = this.state;
    PrimaryStopJob.postGroupRemovedEventBody((PrimaryStopJob)args[0], (String)closureState[1]);
    return null;
  }
}
