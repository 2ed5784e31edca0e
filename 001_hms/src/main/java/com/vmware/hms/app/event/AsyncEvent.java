/*
 * Marks an event class whose listeners are called on the asynchronous multicaster rather than on
 * the publishing thread.
 */
package com.vmware.hms.app.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AsyncEvent {
}
