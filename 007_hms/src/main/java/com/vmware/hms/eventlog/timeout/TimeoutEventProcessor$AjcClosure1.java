/*
 * Closure that the transaction aspect calls to run the body of cleanEventLogsProcessingState on
 * the processor in args[0]; it returns null because the method is void.
 */
package com.vmware.hms.eventlog.timeout;

import org.aspectj.runtime.internal.AroundClosure;

public class TimeoutEventProcessor$AjcClosure1 extends AroundClosure{
	public TimeoutEventProcessor$AjcClosure1(Object[] args) {
		super(args);
	}

	public Object run(Object[] args) {
		Object[] state = super.state;
		TimeoutEventProcessor.cleanEventLogsProcessingState_aroundBody0((TimeoutEventProcessor)args[0]);
		return null;
	}
}
