/*
 * Declares how timeout events are queued for later delivery: when the clock reaches the fire time
 * the event carries, at the next context refresh, or both. The three-argument overload chooses the
 * triggers with two flags, while the other two methods each name a single trigger. No method takes
 * a time argument, so the fire time must already be set on the event before scheduling.
 */
package com.vmware.hms.event.timeout;

public interface TimeoutEventService {
    /**
     * Schedule a {@link TimeoutEvent} to be fired in the future.
     * <p/>
     * <p>The time to fire is defined by
     * {@link TimeoutEvent#getFireTime()}.
     * @param event schedule to fire
     */
    void scheduleTimeoutEvent(TimeoutEvent event);

    /**
     * Schedule a {@link TimeoutEvent} to be fired when
     * {@link org.springframework.context.event.ContextRefreshedEvent} happens.
     *
     * @param event schedule to fire on next restart
     */
    void scheduleRestartEvent(TimeoutEvent event);

    /**
     * Schedules {@link TimeoutEvent} to be fired in the future configuring if
     * it should be fired after timeout happen and/or after next restart happens.
     * <p/>
     * <p>The time to fire is defined by
     * {@link TimeoutEvent#getFireTime()}.
     * @param event schedule to fire
     * @param fireOnRestart
     *            <dl>
     *            <dt>true</dt>
     *            <dd>will be processed on next startup.</dd>
     *            <dd>startup is defined as any time when event
     *            {@link org.springframework.context.event.ContextRefreshedEvent}
     *            emitted</dd>
     *            <dt>false</dt>
     *            <dd>is NOT scheduled for processing on startup</dd>
     *            </dl>
     * @param fireOnTimeout
     *            <dl>
     *            <dt>true</dt>
     *            <dd>will be processed on timeout.</dd>
     *            <dt>false</dt>
     *            <dd>is NOT scheduled for processing on timeout</dd>
     *            </dl>
     */
    void scheduleTimeoutEvent(TimeoutEvent event, boolean fireOnRestart, boolean fireOnTimeout);
}
