/*
 * AspectJ around closure for loadGroupEntity: run takes the UpdateDatabaseState instance from
 * args[0] and returns the group that loadGroupEntityBody loads.
 */
package com.vmware.hms.sdrs.events.handlers;

import org.aspectj.runtime.internal.AroundClosure;

public class MoveGroupEventHandler$UpdateDatabaseState$AjcClosure1 extends AroundClosure {
	public MoveGroupEventHandler$UpdateDatabaseState$AjcClosure1(Object[] args) {
		super(args);
	}

	public Object run(Object[] args) {
		Object[] state = new Object[0];
		state = ((AroundClosure) this).state;
		return MoveGroupEventHandler.UpdateDatabaseState
				.loadGroupEntityBody((MoveGroupEventHandler.UpdateDatabaseState) args[0]);
	}
}
