/*
 * Runs TimeoutEventServiceImpl and TimeoutEventProcessor together over a list-backed repository, a
 * single-thread scheduler and a list that collects what the processor publishes. The service
 * stores each scheduled event as a log in a processing state. The processor's doWork reads
 * unprocessed logs back through the repository's queries and deserializes them with the shared
 * binding. It then publishes the events and moves each log to a new state. Tests call init, and
 * enable where processing is wanted, and then poll doWork until the log leaves its waiting states.
 */
package com.vmware.hms.eventlog.timeout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.hms.event.support.JacksonEventBinding;
import com.vmware.hms.event.timeout.TimeoutEvent;
import com.vmware.hms.eventlog.repository.TimeoutEventLogRepository;
import com.vmware.jvsl.persistence.Page;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class TimeoutEventPipelineTest {

   /** Keeps the stored logs in a list, answering the queries the processor makes. */
   static class ListRepository implements TimeoutEventLogRepository {
      /**
       * Copy-on-write, so the scheduler thread and the test thread can both read and change the
       * list without locking.
       */
      final List<TimeoutEventLogEntity> logs = new CopyOnWriteArrayList<>();

      /**
       * Keeps logs in either of the two states, earliest next fire time first, at most maxSize of
       * them, returned in a new ArrayList on each call.
       */
      private List<TimeoutEventLogEntity> inStates(int maxSize, ProcessingState a, ProcessingState b) {
         return logs.stream().filter(l -> l.getProcessingState() == a || l.getProcessingState() == b)
               .sorted(Comparator.comparingLong(TimeoutEventLogEntity::getNextFireTime)).limit(maxSize)
               .collect(Collectors.toCollection(ArrayList::new));
      }

      @Override
      public List<TimeoutEventLogEntity> findUnprocessedTimeoutEventLogs(int maxSize) {
         // A log waiting for both a timeout and a restart matches this query and the restart query
         // alike.
         return inStates(maxSize, ProcessingState.UNPROCESSED_TIMEOUT, ProcessingState.UNPROCESSED_TIMEOUT_AND_RESTART);
      }

      @Override
      public List<TimeoutEventLogEntity> findUnprocessedRestartEventLogs(int maxSize) {
         return inStates(maxSize, ProcessingState.UNPROCESSED_RESTART, ProcessingState.UNPROCESSED_TIMEOUT_AND_RESTART);
      }

      @Override
      public List<TimeoutEventLogEntity> findTimeoutEventLogsByNextFireTime(int maxSize) {
         throw new UnsupportedOperationException();
      }

      @Override
      public void markAllPendingEventLogsAsUnprocessed() {
      }

      @Override
      public List<TimeoutEventLogEntity> findEventLogsEligibleForCleanup(long maxTimestamp, int maxSize) {
         throw new UnsupportedOperationException();
      }

      @Override
      public void create(TimeoutEventLogEntity entity) {
         logs.add(entity);
      }

      /**
       * Returns the entity as given: the list holds the same objects the processor changes, so a
       * new state is already visible without storing anything.
       */
      @Override
      public TimeoutEventLogEntity update(TimeoutEventLogEntity entity) {
         return entity;
      }

      /**
       * Removes the first log in the list that equals the entity.
       */
      @Override
      public void remove(TimeoutEventLogEntity entity) {
         logs.remove(entity);
      }

      // Not used by the timeout-event pipeline.
      @Override
      public TimeoutEventLogEntity find(Object id) {
         throw new UnsupportedOperationException();
      }

      @Override
      public TimeoutEventLogEntity getReference(Object id) {
         throw new UnsupportedOperationException();
      }

      @Override
      public void removeById(Object id) {
         throw new UnsupportedOperationException();
      }

      @Override
      public void refresh(TimeoutEventLogEntity entity) {
         throw new UnsupportedOperationException();
      }

      @Override
      public List<TimeoutEventLogEntity> list() {
         return new ArrayList<>(logs);
      }

      @Override
      public int count() {
         return logs.size();
      }

      @Override
      public Page<TimeoutEventLogEntity> readPage(int capacity, int startIndex) {
         throw new UnsupportedOperationException();
      }

      @Override
      public Class<TimeoutEventLogEntity> getType() {
         return TimeoutEventLogEntity.class;
      }
   }

   /**
    * One thread runs the work the processor schedules; stop calls shutdownNow on it after each
    * test.
    */
   private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
   private final ListRepository repo = new ListRepository();
   private final List<Object> published = new CopyOnWriteArrayList<>();
   private final JacksonEventBinding binding = new JacksonEventBinding();
   /**
    * The fourth argument receives each event the processor fires, adding it to published; the last
    * argument is null.
    */
   private final TimeoutEventProcessor processor =
         new TimeoutEventProcessor(repo, binding, executor, published::add, null);

   @AfterEach
   void stop() {
      executor.shutdownNow();
   }

   /**
    * Calls doWork every 10 ms while the log is PENDING or UNPROCESSED_TIMEOUT, giving up after 200
    * rounds, roughly two seconds plus work time. The caller's assertions then catch a log that
    * never finished.
    */
   private void runUntilFinalState(TimeoutEventLogEntity log) throws InterruptedException {
      for (int i = 0; i < 200 && (log.getProcessingState() == ProcessingState.PENDING
            || log.getProcessingState() == ProcessingState.UNPROCESSED_TIMEOUT); i++) {
         processor.doWork();
         Thread.sleep(10);
      }
   }

   @Test
   void scheduledEventFiresWhenDueAndIsMarkedProcessed() throws Exception {
      // The service and the processor share the repository and the binding, so the log the service
      // stores is the one the processor reads.
      TimeoutEventServiceImpl service = new TimeoutEventServiceImpl(repo, binding, processor);
      processor.init();
      processor.enable();

      // The fire time is one millisecond in the past, so the event is due at once; op-7 is the
      // operation id that must come back on the fired event.
      service.scheduleTimeoutEvent(new TimeoutEvent("timeout-1", System.currentTimeMillis() - 1, "op-7"));
      assertEquals(1, repo.logs.size());
      TimeoutEventLogEntity log = repo.logs.get(0);
      // Scheduling only stores the log; nothing fires until doWork runs.
      assertEquals(ProcessingState.UNPROCESSED_TIMEOUT, log.getProcessingState());

      runUntilFinalState(log);

      assertEquals(ProcessingState.PROCESSED, log.getProcessingState());
      assertEquals(1, published.size());
      TimeoutEvent fired = (TimeoutEvent) published.get(0);
      assertEquals("timeout-1", fired.getId());
      assertEquals("op-7", fired.getLogOperationId());
      // The published copy is marked as fired on timeout.
      assertTrue(fired.isFiredOnTimeout());
   }

   @Test
   void restartOnlyEventWaitsAndDisabledProcessorSchedulesNothing() {
      TimeoutEventServiceImpl service = new TimeoutEventServiceImpl(repo, binding, processor);
      // init without enable, so the processor stays disabled.
      processor.init();
      service.scheduleRestartEvent(new TimeoutEvent("restart-1", System.currentTimeMillis() - 1));
      service.scheduleTimeoutEvent(new TimeoutEvent("timeout-2", System.currentTimeMillis() - 1));

      // doWork returns false here, and each log keeps the state it was scheduled with.
      assertEquals(false, processor.doWork());
      // The list keeps insertion order: index 0 is the restart event and index 1 the timeout
      // event.
      assertEquals(ProcessingState.UNPROCESSED_RESTART, repo.logs.get(0).getProcessingState());
      assertEquals(ProcessingState.UNPROCESSED_TIMEOUT, repo.logs.get(1).getProcessingState());
   }

   @Test
   void unreadableLogIsMarkedPoison() throws Exception {
      processor.init();
      processor.enable();
      // The body is not valid JSON, and the log is created directly in the repository, so the
      // service's serialization is skipped.
      TimeoutEventLogEntity log = new TimeoutEventLogEntity("bad", "{not json", System.currentTimeMillis() - 1,
            ProcessingState.UNPROCESSED_TIMEOUT);
      repo.create(log);

      runUntilFinalState(log);

      // A log that cannot be read ends as POISON and nothing is published; POISON also ends the
      // polling loop.
      assertEquals(ProcessingState.POISON, log.getProcessingState());
      assertTrue(published.isEmpty());
   }
}
