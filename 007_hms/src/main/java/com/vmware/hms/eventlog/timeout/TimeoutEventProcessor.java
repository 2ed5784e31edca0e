/*
 * Runs a background loop that turns stored timeout event logs into executor tasks and writes their
 * outcomes back to the repository. Each doWork pass loads a page of unprocessed logs and submits
 * those due now, or due within 20 seconds, to the scheduled executor as Worker tasks. Then, in one
 * transaction, it marks those logs pending and applies the final states of Workers that have
 * finished. Workers deserialize the stored JSON, publish the event through the Spring publisher
 * under the event's operation id, and queue themselves in processedEvents. That queue and
 * scheduledEventsCount are shared between executor threads and the loop thread. init must run
 * before the loop, and nothing is scheduled until enable is called.
 */
package com.vmware.hms.eventlog.timeout;

import com.vmware.hms.event.timeout.TimeoutEvent;
import com.vmware.hms.event.timeout.TimeoutEventBinding;
import com.vmware.hms.event.timeout.TimeoutEventHandlingException;
import com.vmware.hms.eventlog.AbstractDaemon;
import com.vmware.hms.eventlog.IncomingEventProcessor;
import com.vmware.hms.eventlog.repository.TimeoutEventLogRepository;
import com.vmware.jvsl.util.DiagnosticContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.ThreadContext;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.aspectj.AbstractTransactionAspect;
import org.springframework.transaction.aspectj.AnnotationTransactionAspect;

public class TimeoutEventProcessor extends AbstractDaemon {
    protected static final Logger LOG = LoggerFactory.getLogger(TimeoutEventProcessor.class);
    private static final Logger EVENTLOG = LoggerFactory.getLogger("EVENTLOG");
    /**
     * Cap checked against scheduledEventsCount. Once more than 1000 events are in flight, for
     * example 1001, scheduleEvents skips the database until completed results bring the count back
     * down.
     */
    protected static final int DEFAULT_MAX_INMEMORY_EVENTS = 1000;

    /**
     * In milliseconds, so 20 seconds. A log whose fire time is at least this far ahead ends the
     * scheduling loop instead of being put on the executor's timer.
     */
    private static final long MIN_SCHEDULE_DELAY = 20 * 1000;

    protected static final int DEFAULT_MAX_PAGE_SIZE = 500;

    // Join points of the transactional methods, woven through the transaction aspect.
    private static JoinPoint.StaticPart ajc$tjp_0;
    private static JoinPoint.StaticPart ajc$tjp_1;
    private static JoinPoint.StaticPart ajc$tjp_2;

    static {
        ajc$preClinit();
    }


    /**
     * Workers that have finished and hold a result. Executor threads add to it, and the loop
     * thread drains it in updateEventLogsProcessingState, so it must tolerate concurrent access
     * without locks.
     */
    private Queue<Worker> processedEvents = new ConcurrentLinkedQueue<Worker>();
    // The number of events processed (success and failures) plus the ones waiting in execution queue.
    protected AtomicInteger scheduledEventsCount = new AtomicInteger();


    private TimeoutEventLogRepository repo;
    private ScheduledExecutorService executor;
    private int maxEventLogsPageSize;
    private ApplicationEventPublisher applicationEventPublisher;
    private TimeoutEventBinding<String> eventBinding;
    /**
     * Volatile because enable may set it from another thread while the daemon thread reads it in
     * doWork.
     */
    protected volatile boolean enabled = false;


    @Autowired
    public TimeoutEventProcessor(TimeoutEventLogRepository repo,
                                 TimeoutEventBinding<String> eventBinding,
                                 @Qualifier("scheduledThreadPool") ScheduledExecutorService executorService,
                                 ApplicationEventPublisher applicationEventPublisher) {

        this(repo, eventBinding, executorService, applicationEventPublisher, null);
    }

    public TimeoutEventProcessor(TimeoutEventLogRepository repo,
                                 TimeoutEventBinding<String> eventBinding,
                                 ScheduledExecutorService executorService,
                                 ApplicationEventPublisher applicationEventPublisher,
                                 Integer maxEventLogsPageSize) {

        super(LOG);

        this.repo = repo;
        this.eventBinding = eventBinding;
        this.executor = executorService;
        this.applicationEventPublisher = applicationEventPublisher;

        // A null page size falls back to 500. The page size limits both the database query and how
        // many finished Workers one pass writes back.
        if (maxEventLogsPageSize != null) {
            this.maxEventLogsPageSize = maxEventLogsPageSize;
        } else {
            this.maxEventLogsPageSize = DEFAULT_MAX_PAGE_SIZE;
        }
    }


    @Override
    protected void init() {
        super.init();
        // Runs before the loop starts, so logs left pending when an earlier run stopped are
        // returned to the unprocessed pool and can be picked up again.
        cleanEventLogsProcessingState();
    }


    /**
     * The order matters: init resets stored state before the new thread starts running this
     * daemon's loop.
     */
    public void start(ThreadFactory threadFactory) {
        init();
        Thread t = threadFactory.newThread(this);
        t.start();
    }

    @Override
    public void stop() {
        super.stop();
    }


    @Transactional
    private void cleanEventLogsProcessingState() {
        // The aspect opens the transaction and runs cleanEventLogsProcessingState_aroundBody0
        // through the closure, which receives this processor as its only argument.
        AbstractTransactionAspect aspect = AnnotationTransactionAspect.aspectOf();
        Object[] closureState = new Object[] { this };
        aspect.ajc$around$org_springframework_transaction_aspectj_AbstractTransactionAspect$1$2a73e96c(this,
                new TimeoutEventProcessor$AjcClosure1(closureState), ajc$tjp_0);
    }


    protected void cleanup() {
    }


    /**
     * Returns true when the pass scheduled at least one log, telling the loop more work may be
     * waiting. It returns false while disabled or when nothing was scheduled.
     */
    protected boolean doWork() {
        if (!enabled) {
            // ignore until enabled.
            return false;
        }
        EVENTLOG.debug("doWork");
        List<TimeoutEventLogEntity> scheduledEventLogs = scheduleEvents();

        int count = 0;
        // Called even when scheduleEvents returned null, so results from finished Workers are
        // still written and the in-flight count still drops on idle passes.
        updateEventLogsProcessingState(scheduledEventLogs);
        if (scheduledEventLogs != null) {
            count = scheduledEventLogs.size();
        }

        if (count > 0) {
            // more work to be done.
            return true;
        }
        // idle
        return false;
    }

    @Transactional(readOnly = true)
    protected List<TimeoutEventLogEntity> getUnprocessedEventLogs() {
        AbstractTransactionAspect aspect = AnnotationTransactionAspect.aspectOf();
        Object[] closureState = new Object[] { this };
        return (List<TimeoutEventLogEntity>) aspect.ajc$around$org_springframework_transaction_aspectj_AbstractTransactionAspect$1$2a73e96c(this,
                new TimeoutEventProcessor$AjcClosure3(closureState), ajc$tjp_1);
    }

    private List<TimeoutEventLogEntity> scheduleEvents() {
        // First, select which TimeoutEvent's are candidates for execution and submit them for execution.

        // TODO: limit number of events that we can pick for the schedule from the db, however choose them based on the time.
        // i.e. pick those events that are to be executed in the earliest time.

        if (scheduledEventsCount.get() > DEFAULT_MAX_INMEMORY_EVENTS) {
            // Null stands for "nothing scheduled". updateEventLogsProcessingState accepts null and
            // skips straight to draining finished results.
            return null;
        }

        List<TimeoutEventLogEntity> eventLogs = getUnprocessedEventLogs();
        int size = eventLogs.size();

        if (size == 0) {
            return null;
        }

        // The event logs to mark as pending.
        List<TimeoutEventLogEntity> scheduledEventLogs = new ArrayList<TimeoutEventLogEntity>();

        for (int i = 0; i < size; i++) {
            if (!running) {
                // shutting down
                break;
            }

            TimeoutEventLogEntity eventLog = eventLogs.get(i);
            long fireTime = eventLog.getNextFireTime();
            // Example: a fire time 500 ms in the past gives -500 and immediate execution, 5000 ms
            // ahead gives a timed task, and 25000 ms ahead stops the loop.
            long delay = fireTime - System.currentTimeMillis();
            if (delay <= 0) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("schedule immediate execution for " + eventLog );
                }
                // time elapsed
                executor.execute(new Worker(eventLog));
                // Each submitted log adds one to the in-flight count. The count is only lowered
                // when its final state is written back.
                recordScheduledTimeoutEvent(eventLog);
                scheduledEventLogs.add(eventLog);
            } else if (delay >= MIN_SCHEDULE_DELAY) {
                // The loop stops at the first log 20 seconds or more ahead. That log and every
                // later entry in this page stay unprocessed until a later pass reloads them.
                break;
            } else {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("schedule delayed (" + delay + " ms) execution for " + eventLog );
                }
                // Delays below 20000 ms go on the executor's timer. For example, a delay of 5000
                // runs the Worker about five seconds from now.
                executor.schedule(new Worker(eventLog), delay, TimeUnit.MILLISECONDS);
                recordScheduledTimeoutEvent(eventLog);
                scheduledEventLogs.add(eventLog);
            }
        }

        return scheduledEventLogs;
    }


    protected void recordScheduledTimeoutEvent(TimeoutEventLogEntity eventLog) {
        scheduledEventsCount.incrementAndGet();
    }


    /**
     * Runs on an executor thread at the end of Worker.run. It only queues the Worker, so the
     * repository is written later on the loop thread.
     */
    protected void recordProcessedEventLog(Worker w){
        LOG.debug(w.eventLog + " process worker result: " + w.result );
        processedEvents.add(w);
    }


    /**
     * Empty hook that is called after every repository update of a log's state. Subclasses can
     * override it to observe state changes.
     */
    protected void recordTimeoutEventLogStateChange(TimeoutEventLogEntity eventLog) {
    }


    /**
     * Persists both sides of the pipeline in one transaction: logs just submitted become pending,
     * then finished Workers get their final states. It returns how many final states were written.
     */
    @Transactional
    protected int updateEventLogsProcessingState(List<TimeoutEventLogEntity> eventLogs) {
        AbstractTransactionAspect aspect = AnnotationTransactionAspect.aspectOf();
        Object[] closureState = new Object[] { this, eventLogs };
        return Conversions.intValue(aspect.ajc$around$org_springframework_transaction_aspectj_AbstractTransactionAspect$1$2a73e96c(this,
                new TimeoutEventProcessor$AjcClosure5(closureState), ajc$tjp_2));
    }


    protected TimeoutEvent deserializeTimeoutEvent(String eventJson) {
        return eventBinding.deserializeTimeoutEvent(eventJson);
    }

    public void wakeUp() {
        super.wakeUp(false);
    }

    protected void enable() {
        this.enabled = true;
        LOG.info("enabled");
    }


    /**
     * Returns true only when the event carries a non-blank operation id and that id was pushed. A
     * null, empty or all-space id returns false, so callers skip releaseNdc.
     */
    static boolean setupNdc(TimeoutEvent event) {
        String opId = event.getLogOperationId();
        if (opId != null) {
            opId = opId.trim();
        }
        if (opId == null || opId.isEmpty()) {
            return false;
        }
        DiagnosticContext.getDiagnosticContext().setupNdc(opId);
        return true;
    }


    /**
     * Pops the entry pushed by setupNdc. The log4j context stack is removed once it is empty so
     * the pooled thread keeps no leftover state.
     */
    static void releaseNdc() {
        ThreadContext.pop();
        if (ThreadContext.getDepth() == 0) {
            ThreadContext.removeStack();
        }
        DiagnosticContext.getDiagnosticContext().clear();
    }

    static final void cleanEventLogsProcessingState_aroundBody0(TimeoutEventProcessor self) {
        // Reset event logs left pending by a previous run back to unprocessed.
        self.repo.markAllPendingEventLogsAsUnprocessed();
    }

    static final List<TimeoutEventLogEntity> getUnprocessedEventLogs_aroundBody2(TimeoutEventProcessor self) {
        // The page size bounds how many logs one pass can load and schedule.
        return self.repo.findUnprocessedTimeoutEventLogs(self.maxEventLogsPageSize);
    }

    static final int updateEventLogsProcessingState_aroundBody4(TimeoutEventProcessor self,
                                                                List<TimeoutEventLogEntity> eventLogs) {
        // update db with new processing state.

        if (eventLogs != null) {
            int size = eventLogs.size();
            for (int i = 0; i < size; i++) {
                TimeoutEventLogEntity eventLog = eventLogs.get(i);
                // Each submitted log is marked pending and saved, so the stored state reflects
                // that it is now held by the executor.
                eventLog.markAsPending();

                // The entity returned by update, not the one passed in, is the one handed to the
                // state-change hook.
                eventLog = self.repo.update(eventLog);
                self.recordTimeoutEventLogStateChange(eventLog);
            }
        }

        int finalStatesCount = 0;
        // At most one page of results is drained per pass. For example, with 700 finished Workers
        // and a page size of 500, 500 are written now and 200 on the next pass.
        for (int i = 0; i < self.maxEventLogsPageSize; i++) {
            Worker pel = self.processedEvents.poll();
            if (pel == null) {
                break;
            }

            TimeoutEventLogEntity eventLog = pel.eventLog;
            // Maps each Worker's report to the matching final state. Any other report value is
            // logged and treated as poison.
            switch (pel.result) {
                case PARTIALLY_PROCESSED:
                    eventLog.markAsPartiallyProcessed();
                    break;
                case PROCESSED:
                    eventLog.markAsProcessed();
                    break;
                case POISON:
                    eventLog.markAsPoison();
                    break;
                default:
                    LOG.error("Unknown " + IncomingEventProcessor.EventProcessingReport.class.getSimpleName() + " : " + pel.result +  " (will be marked as poison event)");
                    eventLog.markAsPoison();
                    break;
            }

            finalStatesCount++;

            eventLog = self.repo.update(eventLog);
            self.recordTimeoutEventLogStateChange(eventLog);
        }

        // Lowers the in-flight count by the number of final states written. For example, 30 in
        // flight with 12 written leaves 18.
        self.scheduledEventsCount.addAndGet(-finalStatesCount);

        return finalStatesCount;
    }

    /**
     * Builds the static join-point descriptors that the transactional wrappers pass to the aspect,
     * one for each of the three transactional methods.
     */
    private static void ajc$preClinit() {
        Factory factory = new Factory("TimeoutEventProcessor.java", TimeoutEventProcessor.class);
        ajc$tjp_0 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "cleanEventLogsProcessingState",
                        "com.vmware.hms.eventlog.timeout.TimeoutEventProcessor", "", "", "", "void"), 107);
        ajc$tjp_1 = factory.makeSJP("method-execution",
                factory.makeMethodSig("4", "getUnprocessedEventLogs",
                        "com.vmware.hms.eventlog.timeout.TimeoutEventProcessor", "", "", "", "java.util.List"), 133);
        ajc$tjp_2 = factory.makeSJP("method-execution",
                factory.makeMethodSig("4", "updateEventLogsProcessingState",
                        "com.vmware.hms.eventlog.timeout.TimeoutEventProcessor", "java.util.List", "eventLogs", "", "int"), 200);
    }

    /**
     * Runnable that is submitted once for each scheduled log. It computes a processing report and
     * then queues itself for the loop thread to persist.
     */
    protected class Worker implements Runnable {
        TimeoutEventLogEntity eventLog;
        IncomingEventProcessor.EventProcessingReport result;

        public Worker(TimeoutEventLogEntity eventLog ) {
            this.eventLog = eventLog;
        }

        @Override
        public void run() {
            // result is set before the Worker is queued, so the loop thread never sees a queued
            // Worker without a result.
            result = doProcessEventLog();
            recordProcessedEventLog(this);
        }

        private IncomingEventProcessor.EventProcessingReport doProcessEventLog() {
            TimeoutEvent event = null;
            try {
                // A log whose JSON cannot be deserialized becomes POISON at once, and nothing is
                // published for it.
                event = deserializeTimeoutEvent(eventLog.getEvent());
            } catch (RuntimeException re) {
                LOG.error("unable to deserialize TimeoutEvent: " + eventLog.getEvent(), re);
                return IncomingEventProcessor.EventProcessingReport.POISON;
            }

            try {
                // The event is flagged as fired on timeout before it reaches any listener.
                event.setFiredOnTimeout();
                boolean ndc = setupNdc(event);

                if (LOG.isDebugEnabled()) {
                    LOG.debug("dispatchTimeoutEvent: " + eventLog.getEvent());
                }

                try {
                    applicationEventPublisher.publishEvent(event);
                } finally {
                    // The diagnostic context is released only when setupNdc pushed it, and is
                    // released even if publishing throws.
                    if (ndc) {
                        releaseNdc();
                    }
                }

                return IncomingEventProcessor.EventProcessingReport.PROCESSED;
            } catch (TimeoutEventHandlingException e)  {
                LOG.error("FAILED to dispatchTimeoutEvent: " + eventLog.getEvent(), e);
                // Counts the failing handlers. For example, 1 error out of 3 handlers gives
                // PARTIALLY_PROCESSED, while 3 errors out of 3 give POISON.
                if (e.getErrors().size() < e.getTotalHandlersCount()) {
                    return IncomingEventProcessor.EventProcessingReport.PARTIALLY_PROCESSED;
                } else {
                    return IncomingEventProcessor.EventProcessingReport.POISON;
                }
            } catch (RuntimeException e)  {
                LOG.error("FAILED to dispatchTimeoutEvent: " + eventLog.getEvent(), e);
                return IncomingEventProcessor.EventProcessingReport.POISON;
            }
        }

        public TimeoutEventLogEntity getEventLog() {
            return eventLog;
        }
    }
}
