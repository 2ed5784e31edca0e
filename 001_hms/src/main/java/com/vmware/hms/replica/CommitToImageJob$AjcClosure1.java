/*
 * Around closure for commitToImage: run casts args[0] to the job and returns the image entity from
 * the static commit body.
 */
package com.vmware.hms.replica;

import org.aspectj.runtime.internal.AroundClosure;

public class CommitToImageJob$AjcClosure1 extends AroundClosure {
  public CommitToImageJob$AjcClosure1(Object[] args) {
    super(args);
  }
  
  public Object run(Object[] args) throws Throwable {
    Object[] state = (Object[]) this.state;
    return CommitToImageJob.commitToImageBody((CommitToImageJob) args[0]);
  }
}
