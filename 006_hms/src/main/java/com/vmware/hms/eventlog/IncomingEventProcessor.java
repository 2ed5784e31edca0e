/*
 * Daemon loop that fetches pages of unprocessed incoming event logs from the repository,
 * dispatches each to the event service, and writes the outcome back. Events are grouped by stream
 * (source type and source id), and each stream has a WorkerExecutor that chains its work, so
 * events of one stream run one after another while different streams run concurrently. Completion
 * callbacks on worker threads push outcomes onto processedEvents, and the daemon thread drains
 * that queue on its next doWork pass, marking each entity processed, partially processed or
 * poison. eventsCount tracks events that are dispatched but not yet written back, and fetching
 * stops while it exceeds the in-memory limit.
 */
package com.vmware.hms.eventlog;

import com.vmware.hms.event.Event;
import com.vmware.hms.eventlog.repository.IncomingEventLogRepository;
import com.vmware.jvsl.util.DiagnosticContext;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.logging.log4j.ThreadContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.transaction.annotation.Transactional;

public class IncomingEventProcessor extends AbstractDaemon {
   protected static final Logger logger = LoggerFactory.getLogger(IncomingEventProcessor.class.getName());
   private static final Logger EVENTLOG = LoggerFactory.getLogger("EVENTLOG");

   protected static final int DEFAULT_MAX_PAGE_SIZE = 500;

   protected static final int DEFAULT_MAX_EVENT_PROCESSING_RETRIES = 10;

   protected static final int DEFAULT_MAX_EXECUTORS = 500;

   /**
    * Upper bound on dispatched but not yet written-back events; dispatchEvents fetches nothing
    * while eventsCount is above it.
    */
   protected static final int DEFAULT_MAX_INMEMORY_EVENTS = 10000;

   private final int maxEventProcessingRetries = DEFAULT_MAX_EVENT_PROCESSING_RETRIES;

   @Autowired
   private IncomingEventLogRepository incomingEventLogRepository;

   @Autowired
   private EventServiceImpl eventService;

   @Autowired
   private EventBinding<String> eventBinding;

   @Autowired
   @Qualifier("incomingEventHandlerThreadPool")
   private Executor executorService;

   /**
    * Page size for both the repository fetch and the number of processed outcomes drained in one
    * pass.
    */
   protected int maxEventLogsPageSize;

   /**
    * Maps a stream id to its worker; access-ordered, so the least recently used stream is the
    * eviction candidate.
    */
   private final Map<String, WorkerExecutor> activeWorkers = new LruCache(DEFAULT_MAX_PAGE_SIZE);

   /**
    * Filled from completion callbacks on any thread and drained only by
    * updateEventLogsProcessingState, hence a concurrent queue.
    */
   private final Queue<ProcessedEventLog> processedEvents = new ConcurrentLinkedQueue<>();

   /**
    * Incremented once per dispatched event and lowered by the number of outcomes written back, so
    * it counts events in flight.
    */
   private final AtomicInteger eventsCount = new AtomicInteger(0);

   /**
    * Holds the last fetched page so doWork can mark its dispatched prefix as pending; it is null
    * when the fetch was skipped.
    */
   private List<IncomingEventLogEntity> eventLogs;

   private class WorkerExecutor {
      /**
       * Tail of this stream's chain: null means idle, STOPPED means retired, and any other value
       * is the op of the most recently added event.
       */
      private final AtomicReference<CompletableFuture<EventProcessingReport>> lastOpRef = new AtomicReference<>(null);

      boolean addWork(IncomingEventLogEntity eventLog) {
         final CompletableFuture<EventProcessingReport> op = new CompletableFuture<>();

         // Retry loop, because another addWork or a completing op can change the tail between get
         // and compareAndSet.
         for (;;) {
            CompletableFuture<EventProcessingReport> lastOp = lastOpRef.get();

            if (lastOp == STOPPED) {
               return false;
            }

            if (lastOpRef.compareAndSet(lastOp, op)) {
               Runnable processEventTask = () -> {
                  processEvent(eventLog).whenComplete((result, fault) -> {
                     // If op is still the tail, no successor has chained onto it, so the stream
                     // returns to idle and op is left incomplete; otherwise a successor is waiting
                     // on op, and completing op starts it.
                     if (lastOpRef.compareAndSet(op, null)) {
                        return;
                     }

                     if (fault == null) {
                        op.complete(result);
                     } else {
                        op.completeExceptionally(fault);
                     }
                  });
               };

               // An idle stream runs the event on the calling thread at once; a busy one runs it
               // after the previous op completes, whether that op succeeded or failed, which keeps
               // per-stream order.
               if (lastOp == null) {
                  processEventTask.run();
               } else {
                  lastOp.whenComplete((ignoredResult, ignoredFault) -> {
                     processEventTask.run();
                  });
               }

               return true;
            }
         }
      }

      /**
       * Retires the worker only when it is idle; a busy worker returns false and stays in use.
       * After a successful call, addWork always returns false.
       */
      boolean deactivate() {
         return lastOpRef.compareAndSet(null, STOPPED);
      }
   }

   private static class ProcessedEventLog {
      IncomingEventLogEntity eventLog;
      EventProcessingReport processingReport;

      public ProcessedEventLog(IncomingEventLogEntity eventLog, EventProcessingReport processingReport) {
         this.eventLog = eventLog;
         this.processingReport = processingReport;
      }
   }

   public IncomingEventProcessor() {
      this(DEFAULT_MAX_PAGE_SIZE);
   }

   public IncomingEventProcessor(int maxSize) {
      super(logger);
      this.maxEventLogsPageSize = maxSize;
   }

   @Override
   protected void init() {
      super.init();

      // Resets rows left in the pending state back to unprocessed before the loop starts.
      cleanEventLogsProcessingState();
   }

   public void start(ThreadFactory threadFactory) {
      // init must run before the thread starts, so the reset is done before the first fetch.
      init();
      threadFactory.newThread(this).start();
   }

   @Override
   public void stop() {
      super.stop();
   }

   @Transactional
   private void cleanEventLogsProcessingState() {
      this.incomingEventLogRepository.markAllPendingEventLogsAsUnprocessed();
   }

   public void wakeUp() {
      wakeUp(false);
   }

   @Transactional(readOnly = true)
   protected List<IncomingEventLogEntity> getUnprocessedEventLogs() {
      return this.incomingEventLogRepository.findTopUnprocessedEventLogs(maxEventLogsPageSize);
   }

   private void cleanupActiveExecutors() {
      // Trims only once the map holds more than DEFAULT_MAX_EXECUTORS workers; then every idle
      // worker is dropped and busy ones are kept.
      if (this.activeWorkers.size() <= DEFAULT_MAX_EXECUTORS) {
         return;
      }

      for (Iterator<WorkerExecutor> i = this.activeWorkers.values().iterator(); i.hasNext();) {
         WorkerExecutor executor = i.next();

         if (executor.deactivate()) {
            i.remove();
         }
      }
   }

   private int dispatchEvents() {
      // dispose the list
      this.eventLogs = null;

      if (this.eventsCount.get() > DEFAULT_MAX_INMEMORY_EVENTS) {
         // the processor is overloaded, don't take new events
         return 0;
      }

      this.eventLogs = getUnprocessedEventLogs();
      final int size = this.eventLogs.size();

      if (size == 0) {
         return 0;
      }

      for (int i = 0; i < size; i++) {
         // Stopping partway through a page returns the number dispatched so far, so only that
         // prefix is marked pending.
         if (!this.running) {
            return i;
         }

         final IncomingEventLogEntity eventLog = this.eventLogs.get(i);
         // Events with the same source type and id share one worker and run in order; for example,
         // type T and id 5 give stream T:5.
         final String streamId = eventLog.getSourceType() + ":" + eventLog.getSourceId();

         WorkerExecutor executor = this.activeWorkers.get(streamId);

         // A missing or retired worker is replaced with a new one, which is idle, so its addWork
         // runs the event right away.
         if (executor == null || !executor.addWork(eventLog)) {
            executor = new WorkerExecutor();

            this.activeWorkers.put(streamId, executor);
            executor.addWork(eventLog);
         }

         this.eventsCount.incrementAndGet();
      }

      return size;
   }

   @Override
   protected boolean doWork() {
      EVENTLOG.debug("doWork");

      try {
         // drop idle executors once there are too many of them
         cleanupActiveExecutors();

         final int dispatchedEvents = dispatchEvents();

         // Called even when nothing was dispatched, because it also drains outcomes recorded by
         // workers; with a count of 0 the possibly null list is never read.
         updateEventLogsProcessingState(this.eventLogs, dispatchedEvents);

         if (dispatchedEvents > 0) {
            return true;
         } else {
            // no activity, can go to sleep
            return false;
         }
      } catch (Throwable t) {
         logger.error("Error while processing incoming event log.", t);
         return false;
      }
   }

   @Transactional
   protected int updateEventLogsProcessingState(List<IncomingEventLogEntity> eventLogs, int count) {
      //
      // mark dispatched events as pending
      //
      for (int i = 0; i < count; i++) {
         IncomingEventLogEntity eventLog = eventLogs.get(i);

         eventLog.markAsPending();
         eventLog = this.incomingEventLogRepository.update(eventLog);
      }

      int finalStatesCount = 0;

      //
      // Update processed events status
      //
      ProcessedEventLog pel;

      // Drains at most one page of outcomes per pass; the rest stay queued for the next doWork.
      for (int i = 0; i < this.maxEventLogsPageSize && (pel = this.processedEvents.poll()) != null; i++) {
         IncomingEventLogEntity eventLog = pel.eventLog;

         switch (pel.processingReport) {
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
               logger.error("Unknown " + EventProcessingReport.class.getSimpleName()
                           + " : " + pel.processingReport + " (will be marked as poison event)");
               eventLog.markAsPoison();
               break;
         }

         finalStatesCount++;

         eventLog = this.incomingEventLogRepository.update(eventLog);
      }

      // Frees in-flight capacity; for example, 500 events in flight and 120 outcomes written back
      // leave 380.
      this.eventsCount.addAndGet(-finalStatesCount);

      return finalStatesCount;
   }

   @Override
   protected void cleanup() {
      // nop
   }

   public void recordProcessedEventLog(IncomingEventLogEntity eventLog, EventProcessingReport result) {
      logger.debug(eventLog + " process worker result: " + result);

      // Outcomes that arrive after stop are dropped rather than queued.
      if (this.running) {
         this.processedEvents.add(new ProcessedEventLog(eventLog, result));
      }
   }

   private CompletableFuture<EventProcessingReport> processEvent(IncomingEventLogEntity eventLog) {
      // POISON is the fallback when doProcessEvent throws instead of returning a future.
      CompletableFuture<EventProcessingReport> result = CompletableFuture.completedFuture(EventProcessingReport.POISON);

      try {
         result = doProcessEvent(eventLog);
      } catch (Throwable t) {
         logger.error("FAILED to process "
               + eventLog + " (will be marked as " + result + ")", t);
      }

      // Returns the whenComplete stage, so a failure still reaches the WorkerExecutor after POISON
      // has been recorded as the outcome.
      return result.whenComplete((report, fault) -> {
         recordProcessedEventLog(eventLog, (fault == null) ? report : EventProcessingReport.POISON);
      });
   }

   private CompletableFuture<EventProcessingReport> doProcessEvent(IncomingEventLogEntity eventLog) {
      Event<?> event = null;

      try {
         // A null or undeserializable payload is reported as POISON without being dispatched.
         event = this.eventBinding.deserializeEvent(eventLog.getEvent());

         if (event == null) {
            final EventProcessingReport result = EventProcessingReport.POISON;

            logger.warn("null event found in " + eventLog + " (will be marked as " + result + ")");

            return CompletableFuture.completedFuture(result);
         }
      } catch (RuntimeException re) {
         logger.error("unable to deserialize event: " + eventLog.getEvent(), re);

         return CompletableFuture.completedFuture(EventProcessingReport.POISON);
      }

      try {
         setupThreadLocals(event);

         logger.debug("dispatchEvent: (stream: " + eventLog.getSourceType()
            + "/" + eventLog.getSourceId()
            + " #" + eventLog.getSourceVersion()
            + "; seq:" + event.getSourceSiteId() + "/" + eventLog.getSequenceNumber()
            + "; time:" + eventLog.getTimestamp() + ") "
            + eventLog.getEvent());

         // Thread locals are cleared in finally for this thread, and again on completion for
         // whichever thread completes the future.
         return eventService
            .dispatchEvent(event, maxEventProcessingRetries, executorService)
            .whenComplete((result, err) -> cleanupThreadLocals());
      } catch (Throwable t) {
         logger.error("Failed to dispatchEvent: " + eventLog, t);

         return CompletableFuture.completedFuture(EventProcessingReport.POISON);
      } finally {
         cleanupThreadLocals();
      }
   }

   /**
    * Sets up thread local storage to help with log output processing.
    */
   static void setupThreadLocals(Event<?> event) {
      // Builds a tag such as op1--event:T:5:3 from the trimmed operation id, source type, id and
      // version; without an operation id the tag starts at --event.
      final StringBuilder sb = new StringBuilder();
      final String opId = event.getLogOperationId();

      if (opId != null) {
         sb.append(opId.trim());
      }

      sb.append("--event:").append(event.getSourceType())
         .append(":").append(event.getSourceId()).append(":").append(event.getSourceVersion());

      DiagnosticContext.getDiagnosticContext().setupNdc(sb.toString());
   }

   static void cleanupThreadLocals() {
      ThreadContext.removeStack();
      DiagnosticContext.getDiagnosticContext().clear();
   }

   /**
    * Event processing outcome report.
    */
   public static enum EventProcessingReport {
      /** Event has been only partially processed. */
      PARTIALLY_PROCESSED,

      /** Event has been processed. */
      PROCESSED,

      /** Event can't be processed. */
      POISON;
   }

   @SuppressWarnings("serial")
   private static class LruCache extends LinkedHashMap<String, WorkerExecutor> {
      private final int maxEntries;

      public LruCache(int maxEntries) {
        // Capacity maxEntries + 1 with load factor 1.0 keeps the table from resizing at the cap;
        // true selects access order, so get refreshes an entry.
        super(maxEntries + 1, 1.0f, true);
        this.maxEntries = maxEntries;
      }

      @Override
      protected boolean removeEldestEntry(Map.Entry<String, WorkerExecutor> eldest) {
         final WorkerExecutor executor = eldest.getValue();

         // Evicts the eldest entry only when over the cap and that worker can be retired; a busy
         // eldest stays, so the map can grow past maxEntries until cleanupActiveExecutors trims
         // it.
         if (super.size() > maxEntries && executor.deactivate()) {
            return true;
         } else {
            return false;
         }
      }
   } 

   /**
    * Sentinel tail value, compared by identity in WorkerExecutor, that marks a retired worker; it
    * is already completed exceptionally.
    */
   private static final CompletableFuture<EventProcessingReport> STOPPED;

   static {
      STOPPED = new CompletableFuture<EventProcessingReport>();
      STOPPED.completeExceptionally(new IllegalStateException("stopped"));
   }
}
