/*
 * Supplies the closure that the transaction advice invokes to run the repository lookup: run takes
 * the factory from args[0] and the UUID from the state array built in findHmsServerByUuid.
 */
package com.vmware.hms.util;

import java.util.UUID;

import org.aspectj.runtime.internal.AroundClosure;

public class FindHmsServerByUuidClosure extends AroundClosure {
   public FindHmsServerByUuidClosure(Object[] state) {
      super(state);
   }

   public Object run(Object[] args) {
      Object[] closureState = super.state;
      return MoRefFactory.doFindHmsServerByUuid((MoRefFactory)args[0], (UUID)closureState[1]);
   }
}
