/*
 * Closure that runs the body of updateEventLogsProcessingState, taking the processor from args[0]
 * and the event log list from the captured state. It boxes the int count so the aspect can return
 * it as an Object.
 */
package com.vmware.hms.eventlog.timeout;

import java.util.List;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class TimeoutEventProcessor$AjcClosure5 extends AroundClosure {
	public TimeoutEventProcessor$AjcClosure5(Object[] args) {
		super(args);
	}

	public java.lang.Object run(Object[] args) {
		Object[] state = super.state;
		return Conversions.intObject(TimeoutEventProcessor.updateEventLogsProcessingState_aroundBody4((TimeoutEventProcessor) args[0],
				(List<TimeoutEventLogEntity>) state[1]));
	}
}
