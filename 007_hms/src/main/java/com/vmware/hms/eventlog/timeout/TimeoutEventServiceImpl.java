/*
 * Accepts timeout events from callers, stores each one as a serialized event log with an initial
 * processing state, and wakes the TimeoutEventProcessor. The public scheduleTimeoutEvent variants
 * choose the state from the timeout and restart flags, then call scheduleTimeoutEventTx. The
 * transaction aspect runs that method through a closure and requires a transaction the caller has
 * already opened. Its body fills in the operation id, serializes the event and creates the entity.
 * Only events that fire on timeout wake the processor.
 */
package com.vmware.hms.eventlog.timeout;

import com.vmware.hms.event.timeout.TimeoutEvent;
import com.vmware.hms.event.timeout.TimeoutEventBinding;
import com.vmware.hms.event.timeout.TimeoutEventService;
import com.vmware.hms.eventlog.repository.TimeoutEventLogRepository;
import com.vmware.jvsl.util.DiagnosticContext;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.aspectj.AbstractTransactionAspect;
import org.springframework.transaction.aspectj.AnnotationTransactionAspect;

public class TimeoutEventServiceImpl implements TimeoutEventService {

    protected static final Logger LOG = LoggerFactory.getLogger(TimeoutEventServiceImpl.class);

    // Join point of the transactional method, woven through the transaction aspect.
    private static JoinPoint.StaticPart ajc$tjp_0;

    static {
        ajc$preClinit();
    }

    private TimeoutEventLogRepository repo;
    private TimeoutEventBinding<String> eventBinding;
    private TimeoutEventProcessor processor;

    @Autowired
    public TimeoutEventServiceImpl( TimeoutEventLogRepository repo, TimeoutEventBinding<String> eventBinding, TimeoutEventProcessor processor) {
        this.repo = repo;
        this.eventBinding = eventBinding;
        this.processor = processor;
    }

    @Override
    public void scheduleTimeoutEvent(TimeoutEvent event) {
        // Timeout-only scheduling: the state is UNPROCESSED_TIMEOUT and the processor is woken.
        scheduleTimeoutEvent(event, true, false);
    }

    @Override
    public void scheduleRestartEvent(TimeoutEvent event) {
        // Restart-only scheduling: the state is UNPROCESSED_RESTART and the processor is not
        // woken.
        scheduleTimeoutEvent(event, false, true);
    }

    @Override
    public void scheduleTimeoutEvent(TimeoutEvent event, boolean fireOnTimeout, boolean fireOnRestart) {
        ProcessingState initialState = null;
        String msg = null;
        boolean wakeUp = true;
        // Both flags set gives UNPROCESSED_TIMEOUT_AND_RESTART. Exactly one flag gives the
        // matching single state. Neither flag is logged as a warning, and nothing is stored.
        if (fireOnTimeout && fireOnRestart) {
            initialState = ProcessingState.UNPROCESSED_TIMEOUT_AND_RESTART;
            msg = "[RT]";
        } else if (fireOnTimeout) {
            initialState = ProcessingState.UNPROCESSED_TIMEOUT;
            msg = "[T]";
        } else if (fireOnRestart) {
            initialState = ProcessingState.UNPROCESSED_RESTART;
            msg = "[R]";
            // Restart-only events are stored without waking the processor.
            wakeUp = false;
        } else {
            LOG.warn("ignore scheduleTimeoutEvent: " + event);
            return;
        }

        scheduleTimeoutEventTx(event, initialState);
        if (LOG.isDebugEnabled()) {
            LOG.debug("scheduledTimeoutEvent" + msg + ": " + event);
        }

        if (wakeUp) {
            processor.wakeUp();
        }
    }

    /**
     * With MANDATORY propagation, Spring throws when no transaction is active. The row is
     * therefore written inside the caller's transaction and committed with it.
     */
    @Transactional(propagation = Propagation.MANDATORY)
    private void scheduleTimeoutEventTx(TimeoutEvent event, ProcessingState initialState) {
        AbstractTransactionAspect aspect = AnnotationTransactionAspect.aspectOf();
        Object[] closureState = new Object[] { this, event, initialState };
        aspect.ajc$around$org_springframework_transaction_aspectj_AbstractTransactionAspect$1$2a73e96c(this,
                new TimeoutEventServiceImpl$AjcClosure1(closureState), ajc$tjp_0);
    }

    /**
     * An operation id already on the event is kept. Otherwise the current diagnostic context's id
     * is copied, so setupNdc can restore it on the executor thread when the event fires.
     */
    private void enrichEvent(TimeoutEvent event) {
        if (event.getLogOperationId() == null) {
            String opId = DiagnosticContext.getDiagnosticContext().getOperationId();
            event.setLogOperationId(opId);
        }
    }

    static final void scheduleTimeoutEventTx_aroundBody0(TimeoutEventServiceImpl self, TimeoutEvent event,
                                                         ProcessingState initialState) {
        self.enrichEvent(event);
        String serializedEvent = self.eventBinding.serializeTimeoutEvent(event);

        long nextFireTime = event.getFireTime();
        // Restart-only events ignore their own fire time and are stamped with the current time, so
        // the first pass that handles them finds them already due.
        if (initialState == ProcessingState.UNPROCESSED_RESTART) {
            nextFireTime = System.currentTimeMillis(); // update time to the current one to make sure it's fired asap.
        }
        TimeoutEventLogEntity entity = new TimeoutEventLogEntity(event.getId(), serializedEvent, nextFireTime, initialState);
        self.repo.create(entity);
    }

    /**
     * Builds the static join-point descriptor that scheduleTimeoutEventTx passes to the
     * transaction aspect.
     */
    private static void ajc$preClinit() {
        Factory factory = new Factory("TimeoutEventServiceImpl.java", TimeoutEventServiceImpl.class);
        ajc$tjp_0 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "scheduleTimeoutEventTx",
                        "com.vmware.hms.eventlog.timeout.TimeoutEventServiceImpl",
                        "com.vmware.hms.event.timeout.TimeoutEvent:com.vmware.hms.eventlog.timeout.ProcessingState",
                        "event:initialState", "", "void"), 88);
    }
}
