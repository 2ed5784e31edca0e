/*
 * Closure that runs the body of getUnprocessedEventLogs for the processor in args[0] and hands the
 * resulting list back to the transaction aspect.
 */
package com.vmware.hms.eventlog.timeout;

import org.aspectj.runtime.internal.AroundClosure;

public class TimeoutEventProcessor$AjcClosure3  extends AroundClosure{
	public TimeoutEventProcessor$AjcClosure3(Object[] args) {
		super(args);
	}

	public Object run(Object[] args) {
		Object[] state = super.state;
		return TimeoutEventProcessor.getUnprocessedEventLogs_aroundBody2((TimeoutEventProcessor)args[0]);
	}
}
