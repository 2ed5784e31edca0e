/*
 * On each context refresh, delivers every stored event scheduled for restart. It pages through
 * restart logs, deserializes each stored event, marks it as fired on restart and publishes it to
 * the Spring listeners. It then records the outcome on the log row and saves the page. When the
 * pass ends, even by throwing, the timeout processor is enabled.
 */
package com.vmware.hms.eventlog.timeout;

import com.vmware.hms.event.timeout.TimeoutEvent;
import com.vmware.hms.event.timeout.TimeoutEventBinding;
import com.vmware.hms.event.timeout.TimeoutEventHandlingException;
import com.vmware.hms.eventlog.IncomingEventProcessor.EventProcessingReport;
import com.vmware.hms.eventlog.repository.TimeoutEventLogRepository;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.core.Ordered;
import org.springframework.transaction.annotation.Transactional;

public class RestartEventProcessor implements ApplicationListener<ContextRefreshedEvent>, Ordered {
    protected static final Logger LOG = LoggerFactory.getLogger(RestartEventProcessor.class);
    /**
     * Page size for each restart lookup. The loop keeps fetching pages until one comes back empty.
     */
    protected static final int DEFAULT_MAX_PAGE_SIZE = 500;

    private final TimeoutEventLogRepository repo;
    private final TimeoutEventBinding<String> eventBinding;
    private final ApplicationEventPublisher applicationEventPublisher;
    private final TimeoutEventProcessor timeoutEventProcessor;

    @Autowired
    public RestartEventProcessor(
            TimeoutEventProcessor timeoutEventProcessor,
            TimeoutEventLogRepository repo,
            TimeoutEventBinding<String> eventBinding,
            ApplicationEventPublisher applicationEventPublisher) {
        this.timeoutEventProcessor = timeoutEventProcessor;
        this.repo = repo;
        this.eventBinding = eventBinding;
        this.applicationEventPublisher = applicationEventPublisher;
    }

    protected void processRestartEvents() {
        LOG.info("process RestartEvents...");
        int processedOk = 0;
        int processedFailed = 0;
        int processedPartially = 0;
        // The loop ends only on an empty page, so every row it returns must leave the
        // restart-pending states through a markAs call and the update below. A row left unchanged
        // would be fetched again forever.
        for (;;) {
            List<TimeoutEventLogEntity> eventLogs = getUnprocessedRestartEventLogs();
            int size = eventLogs.size();
            if (size == 0) {
                break;
            }
            for (int i = 0; i < size; i++) {
                TimeoutEventLogEntity eventLog = eventLogs.get(i);
                TimeoutEvent event = deserializeRestartEvent(eventLog);
                // A stored event that cannot be read is marked poison and counted as failed
                // instead of stopping the pass.
                if (event == null) {
                    eventLog.markAsPoison();
                    processedFailed++;
                    continue;
                }
                EventProcessingReport result = dispatchRestartEvent(eventLog, event);
                switch (result) {
                case PARTIALLY_PROCESSED:
                    eventLog.markAsPartiallyProcessed();
                    processedPartially++;
                    break;
                case PROCESSED:
                    eventLog.markAsProcessed();
                    processedOk++;
                    break;
                case POISON:
                    eventLog.markAsPoison();
                    processedFailed++;
                    break;
                }
            }
            // Rows are saved once per page, after all of the page's events have been dispatched.
            updateRestartEventLogs(eventLogs);
        }
        LOG.info(new StringBuilder()
                .append("process RestartEvents...")
                .append(processedOk + processedFailed + processedPartially).append(" total")
                .append(" (")
                .append(processedOk).append(" OK; ")
                .append(processedFailed).append(" FAILED; ")
                .append(processedPartially).append(" partially processed")
                .append(')')
                .toString());
    }

    /**
     * Returns null instead of throwing when the binding fails, and logs the raw stored text.
     */
    private TimeoutEvent deserializeRestartEvent(TimeoutEventLogEntity eventLog) {
        TimeoutEvent event;
        try {
            event = eventBinding.deserializeTimeoutEvent(eventLog.getEvent());
        } catch (RuntimeException re) {
            LOG.error(new StringBuilder()
                    .append("unable to deserialize TimeoutEvent: ").append(eventLog.getEvent()).toString(),
                    re);
            event = null;
        }
        return event;
    }

    private EventProcessingReport dispatchRestartEvent(TimeoutEventLogEntity eventLog, TimeoutEvent event) {
        String msg = new StringBuilder()
                .append("dispatchRestartEvent ").append(eventLog.getEvent()).append("...").toString();
        try {
            // Flags the event before publishing so listeners can tell a restart delivery from a
            // timeout. If the event is already flagged, this throws IllegalStateException, which
            // ends as POISON.
            event.setFiredOnRestart();
            // The returned flag decides whether releaseNdc runs in the finally block, which
            // releases the context even if a listener throws.
            boolean ndc = TimeoutEventProcessor.setupNdc(event);
            if (LOG.isDebugEnabled()) {
                LOG.debug(msg);
            }
            try {
                // Handler failures arrive here either as TimeoutEventHandlingException or as some
                // other RuntimeException.
                applicationEventPublisher.publishEvent(event);
            } finally {
                if (ndc) {
                    TimeoutEventProcessor.releaseNdc();
                }
            }
            return EventProcessingReport.PROCESSED;
        } catch (TimeoutEventHandlingException e) {
            LOG.error(new StringBuilder().append(msg).append("FAILED").toString(), e);
            // Fewer failures than handlers means some handlers succeeded. With three handlers, one
            // or two failures give PARTIALLY_PROCESSED, and all three give POISON.
            if (e.getErrors().size() < e.getTotalHandlersCount()) {
                return EventProcessingReport.PARTIALLY_PROCESSED;
            }
            return EventProcessingReport.POISON;
        } catch (RuntimeException e) {
            LOG.error(new StringBuilder().append(msg).append("FAILED").toString(), e);
            return EventProcessingReport.POISON;
        }
    }

    /**
     * Calls repo.update for every row of the page, persisting the state set by the markAs calls.
     */
    @Transactional
    private void updateRestartEventLogs(List<TimeoutEventLogEntity> eventLogs) {
        int size = eventLogs.size();
        for (int i = 0; i < size; i++) {
            TimeoutEventLogEntity eventLog = eventLogs.get(i);
            repo.update(eventLog);
        }
    }

    @Transactional(readOnly = true)
    protected List<TimeoutEventLogEntity> getUnprocessedRestartEventLogs() {
        // Reads at most DEFAULT_MAX_PAGE_SIZE rows in UNPROCESSED_RESTART or
        // UNPROCESSED_TIMEOUT_AND_RESTART, earliest next fire time first.
        return repo.findUnprocessedRestartEventLogs(DEFAULT_MAX_PAGE_SIZE);
    }

    @Override
    public int getOrder() {
        // Runs ahead of the other ordered ContextRefreshedEvent listeners.
        return Ordered.HIGHEST_PRECEDENCE;
    }

    @Override
    public void onApplicationEvent(ContextRefreshedEvent event) {
        try {
            processRestartEvents();
        } finally {
            timeoutEventProcessor.enable();
        }
    }
}
