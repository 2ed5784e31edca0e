/*
 * Around closure for prepareFault: run casts args[0] to the job and state[1] to the exception,
 * then returns the built fault.
 */
package com.vmware.hms.replica;

import org.aspectj.runtime.internal.AroundClosure;

public class CommitToImageJob$AjcClosure3 extends AroundClosure {
  public CommitToImageJob$AjcClosure3(Object[] args) {
    super(args);
  }
  
  public Object run(Object[] args) {
    Object[] state = (Object[]) this.state;
    return CommitToImageJob.prepareFaultBody((CommitToImageJob) args[0], (Exception) state[1]);
  }
}
