/*
 * Around-advice closure whose run method treats args[0] as the LocalVcGuidFactory and returns the
 * result of calling getLocalVcGuid_aroundBody0 on it.
 */
package com.vmware.hms.util;

import org.aspectj.runtime.internal.AroundClosure;

public class LocalVcGuidFactory$AjcClosure1
extends AroundClosure {
  public LocalVcGuidFactory$AjcClosure1(Object[] closureState)
  {
    super(closureState);
  }
  
  public Object run(Object[] args)
  {
    Object result = this.state;
    result = LocalVcGuidFactory.getLocalVcGuid_aroundBody0((LocalVcGuidFactory)args[0]);
    return result;
  }
}
