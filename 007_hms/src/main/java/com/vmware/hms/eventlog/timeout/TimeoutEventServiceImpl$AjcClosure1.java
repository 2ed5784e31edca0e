/*
 * Closure that the transaction aspect calls to run the body of scheduleTimeoutEventTx. It takes
 * the service from args[0] and the event and initial state from the captured state, and returns
 * null for the void method.
 */
package com.vmware.hms.eventlog.timeout;

import com.vmware.hms.event.timeout.TimeoutEvent;

import org.aspectj.runtime.internal.AroundClosure;

public class TimeoutEventServiceImpl$AjcClosure1 extends AroundClosure {
	public TimeoutEventServiceImpl$AjcClosure1(Object[] args) {
		super(args);
	}

	public Object run(Object[] args) {
		Object[] state = super.state;
		TimeoutEventServiceImpl.scheduleTimeoutEventTx_aroundBody0((TimeoutEventServiceImpl) args[0],
				(TimeoutEvent) state[1],
				(ProcessingState) state[2]);
		return null;
	}
}
