/*
 * Polls vCenter events of the types a subclass chooses through an event history collector, and
 * passes each non-empty page, sorted by event key, to onNextPage. When the HTTP service starts, a
 * connection monitor is registered on the local VC admin view. Each connect creates a fresh
 * collector that filters from the current time onward and schedules a fixed-delay reader, and each
 * disconnect cancels that reader. initTaskRef holds the current init task, and compare-and-set on
 * it keeps a retry after a failed init from overriding a later disconnect or reconnect. Reading is
 * skipped while numNotProcessedEvents exceeds 1000.
 */
package com.vmware.hms.monitor.impl;

import com.vmware.hms.HttpServiceStartedEvent;
import com.vmware.hms.net.ServerRegistryHms;
import com.vmware.jvsl.sessions.net.ConnectionMonitor;
import com.vmware.jvsl.sessions.net.VcConnectionContext;
import com.vmware.jvsl.sessions.net.VcServerView;
import com.vmware.jvsl.util.DiagnosticContext;
import com.vmware.vim.binding.vim.event.Event;
import com.vmware.vim.binding.vim.event.EventEx;
import com.vmware.vim.binding.vim.event.EventFilterSpec;
import com.vmware.vim.binding.vim.event.EventHistoryCollector;
import com.vmware.vim.binding.vim.event.EventManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.EventListener;

public abstract class AbstractEventsMonitor {

   protected static final Logger log = LoggerFactory.getLogger(AbstractEventsMonitor.class);

   private static final String vimEventPrefix = "vim.event.";

   /**
    * Builds filter ids for built-in event classes; for example, VmPoweredOnEvent becomes
    * vim.event.VmPoweredOnEvent.
    */
   protected static String constructEventTypeId(Class<? extends Event> type) {
      return vimEventPrefix + type.getSimpleName();
   }

   /**
    * An EventEx carries its own type id, which is returned as is; every other event gets the
    * prefixed simple class name, so the result matches the ids given to the filter.
    */
   public static String constructEventTypeId(Event event) {
      return (event instanceof EventEx) ? ((EventEx) event).getEventTypeId()
            : constructEventTypeId(event.getClass());
   }

   private static final long MAX_NUM_UNPROCESSED_EVENTS = 1000;
   /**
    * Only read in this class, by readAndProcessNextPage; nothing here increments or resets it.
    */
   final AtomicLong numNotProcessedEvents = new AtomicLong();

   private final ServerRegistryHms serverRegistry;
   private final ScheduledExecutorService scheduledExecutorService;
   private final int pageSize;
   private final long eventReadIntervalMillis;
   /**
    * Random id installed as the NDC while connect is handled, so the log lines of one monitor
    * instance can be grouped.
    */
   private final String operationId = UUID.randomUUID().toString();

   /**
    * Written by init tasks and read on scheduler threads, hence volatile.
    */
   private volatile EventHistoryCollector eventHistoryCollector;
   private volatile VcServerView vcView;

   /**
    * Holds the init task, whose result is the scheduled reader's future; null means disconnected
    * or not yet connected.
    */
   final AtomicReference<Future<ScheduledFuture<?>>> initTaskRef = new AtomicReference<>(null);

   AbstractEventsMonitor(
         ServerRegistryHms serverRegistry,
         ScheduledExecutorService scheduledExecutorService,
         int pageSize,
         long eventReadIntervalMillis) {
      this.serverRegistry = serverRegistry;
      this.scheduledExecutorService = scheduledExecutorService;
      this.pageSize = pageSize;
      this.eventReadIntervalMillis = eventReadIntervalMillis;
   }

   private void onVcConnect() {
      DiagnosticContext.getDiagnosticContext().setupNdc(operationId);
      try {
         log.debug("On Connect called for VC admin connection");
         // Passing null means a new init starts only when no init task is current; otherwise this
         // connect does nothing.
         tryInit(null);
      } finally {
         DiagnosticContext.getDiagnosticContext().releaseNdc();
      }
   }

   private void onVcDisconnect() {
      log.debug("On Disconnect called for VC admin connection");
      // Clearing the reference first makes the compareAndSet of any pending retry fail, so that
      // retry will not restart reading after the disconnect.
      final Future<ScheduledFuture<?>> current = initTaskRef.getAndSet(null);

      if (current == null) {
         return;
      }

      try {
         // Blocks until the init task has finished; the reader is then cancelled without
         // interrupting a page read in progress.
         final ScheduledFuture<?> readNextPageScheduledFuture = current.get();
         readNextPageScheduledFuture.cancel(false);
      } catch (InterruptedException e) {
         Thread.currentThread().interrupt();
      } catch (ExecutionException e) {
         // do nothing
         // this exception is already logged in the setException method of the FutureTask
         // that is overridden during instantiation
      }
   }

   /**
    * expectedInitTask is null on connect and is the failed task itself on a retry, so a retry
    * proceeds only while that failed task is still current. The task runs on the calling thread;
    * if it fails, its setException override logs the error and schedules another attempt after 10
    * seconds.
    */
   private void tryInit(final Future<ScheduledFuture<?>> expectedInitTask) {
      final FutureTask<ScheduledFuture<?>> task = new FutureTask<ScheduledFuture<?>>(
            this::createEventCollector) {
         @Override
         protected void setException(Throwable t) {
            log.error("Error while creating event history collector.", t);
            super.setException(t);
            // Try scheduling an initialization again:
            scheduledExecutorService.schedule(() -> tryInit(this), 10000, TimeUnit.MILLISECONDS);
         }
      };

      // Concurrent DISCONNECT handling
      if (initTaskRef.compareAndSet(expectedInitTask, task)) {
         task.run();
      }
   }

   private ScheduledFuture<?> createEventCollector() throws Exception {
      try {
         // Removes any previous collector before creating another; failures here are only logged,
         // so a stale collector cannot block reconnecting.
         if (eventHistoryCollector != null) {
            eventHistoryCollector.remove();
         }
      } catch (Exception e) {
         log.warn("Error during clean up of an event history collector. Original message: "
               + e.getMessage());
      }

      final EventFilterSpec filterSpec = prepareEventFilterSpec();

      log.debug("Creating event history collector with spec: " + filterSpec);

      // The event manager reference comes from the service instance content of the VC connection
      // context.
      final ManagedObjectReference emMoRef = ((VcConnectionContext) vcView.getConnectionContext())
            .getSic().getEventManager();
      final EventManager eventManager = vcView.createStub(EventManager.class, emMoRef);
      final ManagedObjectReference eventHistoryCollectorRef = eventManager
            .createCollector(filterSpec);

      eventHistoryCollector = vcView.createStub(EventHistoryCollector.class,
            eventHistoryCollectorRef);

      log.debug("Event history collector created: " + eventHistoryCollector._getRef().getValue());

      // The returned future becomes the FutureTask's result, which onVcDisconnect retrieves to
      // cancel; the first read waits one full interval.
      return scheduledExecutorService.scheduleWithFixedDelay(this::readAndProcessNextPage,
            eventReadIntervalMillis, eventReadIntervalMillis, TimeUnit.MILLISECONDS);
   }

   protected abstract String[] getEventTypeIds();

   protected abstract void onNextPage(final List<Event> events);

   /**
    * Filters by the subclass's type ids and by a time range that begins now and has no end, so
    * events from before the collector was created are excluded.
    */
   protected EventFilterSpec prepareEventFilterSpec() {
      final EventFilterSpec filterSpec = new EventFilterSpec();
      final String[] eventTypeIds = getEventTypeIds();
      filterSpec.setEventTypeId(eventTypeIds);
      filterSpec.setTime(new EventFilterSpec.ByTime(Calendar.getInstance(), null));

      return filterSpec;
   }

   @EventListener
   public void handleStartedEvent(HttpServiceStartedEvent ignored) throws Exception {
      // Set before the monitor is added, so createEventCollector already has a view when onConnect
      // fires.
      vcView = (VcServerView) serverRegistry.getLocalVcServer().getAdminView();
      // The event collector is created from the OnConnect handler, once the VC admin
      // connection is valid.
      vcView.addMonitor(new ConnectionMonitor() {

         @Override
         public void onDisconnect(String registrationID) {
            onVcDisconnect();
         }

         @Override
         public void onConnect(String registrationID) {
            onVcConnect();
         }

         @Override
         public void onCertificateChange(String registrationID) {
         }
      });
   }

   // Synchronized so that the next onNextPage waits for the current one to complete.
   private synchronized void readAndProcessNextPage() {
      // No page is read in this run; the next scheduled run checks the counter again.
      if (numNotProcessedEvents.get() > MAX_NUM_UNPROCESSED_EVENTS) {
         log.info("There are too many unprocessed events {}. Skip getting new events.",
               numNotProcessedEvents.get());
         return;
      }
      final Event[] events;
      try {
         // A read failure is logged and the run ends without throwing, which keeps the fixed-delay
         // schedule alive.
         events = eventHistoryCollector.readNext(pageSize);
      } catch (Exception e) {
         log.error(
               "Error while getting VC events. Original message: " + e.getMessage());
         return;
      }
      if (ArrayUtils.isNotEmpty(events)) {
         try {
            // Sorts ascending by event key before delivery; for example, keys 12, 10, 11 arrive as
            // 10, 11, 12.
            onNextPage(Arrays.stream(events).sorted(Comparator.comparingInt(Event::getKey))
                  .collect(Collectors.toList()));
         } catch (Exception e) {
            // Handling exception from onNextPage in order not to stop reading next page.
            log.error("Error while handling VC events", e);
         }
      }
   }
}
