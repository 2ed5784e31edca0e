/*
 * AspectJ around closure for runInTransaction: run passes args[0], the UpdateDatabaseState
 * instance, to runInTransactionBody and returns null because the wrapped method is void.
 */
package com.vmware.hms.sdrs.events.handlers;

import org.aspectj.runtime.internal.AroundClosure;

public class MoveGroupEventHandler$UpdateDatabaseState$AjcClosure3 extends AroundClosure {
	public MoveGroupEventHandler$UpdateDatabaseState$AjcClosure3(Object[] args) {
		super(args);
	}

	public Object run(Object[] args) {
		Object[] state = new Object[0];
		state = ((AroundClosure) this).state;
		MoveGroupEventHandler.UpdateDatabaseState
				.runInTransactionBody((MoveGroupEventHandler.UpdateDatabaseState) args[0]);
		return null;
	}
}
