/*
 * Around closure for getSecondaryGroupEntity: run casts args[0] to the job and state[1] to the
 * group id, and unboxes state[2] into the prefetch flag before calling the static lookup body.
 */
package com.vmware.hms.replica;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class CreateImageJob$AjcClosure1 extends AroundClosure {
  public CreateImageJob$AjcClosure1(Object[] args) {
    super(args);
  }
  
  public Object run(Object[] args) {
    Object[] state = (Object[]) this.state;
    return CreateImageJob.getSecondaryGroupEntityBody((CreateImageJob) args[0], (String) state[1], Conversions.booleanValue(state[2]));
  }
}
