/*
 * Tests how EventServiceImpl dispatches events, and the type check in JacksonEventBinding, without
 * a database. The service is built from a site id and a list of handlers, with null as the third
 * argument. dispatchEvent returns a future of a report that depends on how many handlers fail. Two
 * counting handlers are used: one completes at once and one always fails.
 */
package com.vmware.hms.eventlog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.vmware.hms.event.AsyncEventHandler;
import com.vmware.hms.event.Event;
import com.vmware.hms.event.sdrs.MoveGroupEvent;
import com.vmware.hms.event.site.SiteNameChangedEvent;
import com.vmware.hms.event.support.JacksonEventBinding;
import com.vmware.hms.eventlog.IncomingEventProcessor.EventProcessingReport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class EventServiceImplTest {

   /**
    * Returns a future that is already complete, so dispatch never waits on it.
    */
   static class CountingHandler implements AsyncEventHandler<SiteNameChangedEvent> {
      final AtomicInteger calls = new AtomicInteger();

      @Override
      public CompletableFuture<Void> handleEvent(SiteNameChangedEvent event) {
         calls.incrementAndGet();
         return CompletableFuture.completedFuture(null);
      }
   }

   /**
    * Every call returns a future already failed with IllegalStateException, so the call count
    * shows how many attempts dispatch made.
    */
   static class FailingHandler implements AsyncEventHandler<SiteNameChangedEvent> {
      final AtomicInteger calls = new AtomicInteger();

      @Override
      public CompletableFuture<Void> handleEvent(SiteNameChangedEvent event) {
         calls.incrementAndGet();
         CompletableFuture<Void> f = new CompletableFuture<>();
         f.completeExceptionally(new IllegalStateException("handler down"));
         return f;
      }
   }

   /**
    * With no arguments the service has no handlers at all.
    */
   private static EventServiceImpl service(AsyncEventHandler<?>... handlers) {
      List<AsyncEventHandler<? extends Event<?>>> list = Arrays.asList(handlers);
      return new EventServiceImpl("site-a", list, null);
   }

   private static SiteNameChangedEvent event() {
      return new SiteNameChangedEvent("site-b", 1L, "Site B");
   }

   @Test
   void registeredHandlerReceivesTheEventOfItsType() throws Exception {
      CountingHandler handler = new CountingHandler();
      // The 3 is the retry limit; this handler succeeds on its first call, so it is called only
      // once.
      EventProcessingReport report = service(handler).dispatchEvent(event(), 3, null).get();
      assertEquals(EventProcessingReport.PROCESSED, report);
      assertEquals(1, handler.calls.get());
   }

   @Test
   void reportFollowsTheShareOfFailingHandlers() throws Exception {
      FailingHandler failing = new FailingHandler();
      // When every handler fails, the report is POISON.
      assertEquals(EventProcessingReport.POISON, service(failing).dispatchEvent(event(), 2, null).get());
      // Each failing handler is tried maxRetries times before it counts as failed.
      assertEquals(2, failing.calls.get());

      // With one of two handlers failing, the report is PARTIALLY_PROCESSED; with a limit of 1 the
      // failing handler is tried once.
      EventProcessingReport mixed = service(new CountingHandler(), new FailingHandler())
            .dispatchEvent(event(), 1, null).get();
      assertEquals(EventProcessingReport.PARTIALLY_PROCESSED, mixed);

      // With no handlers nothing can fail, so the report is PROCESSED.
      assertEquals(EventProcessingReport.PROCESSED, service().dispatchEvent(event(), 1, null).get());
   }

   @Test
   void loggingAnEventOutsideATransactionIsRefused() {
      // logEvent needs an active transaction; a direct call from a test has none, so it throws
      // IllegalStateException.
      assertThrows(IllegalStateException.class, () -> service().logEvent(event()));
   }

   /** A list of this test's own, outside the types events are made of. */
   public static class OtherList<T> extends ArrayList<T> {
      private static final long serialVersionUID = 1L;
      /**
       * Static, so it counts constructor calls across the JVM and the test can see whether reading
       * JSON ever built an instance.
       */
      static final AtomicInteger made = new AtomicInteger();

      public OtherList() {
         made.incrementAndGet();
      }
   }

   @Test
   void receivedEventNamingATypeOutsideTheEventsIsRefused() {
      JacksonEventBinding binding = new JacksonEventBinding();
      // The list is written as a wrapper array, type name first and then the contents; with
      // java.util.ArrayList it reads back as a MoveGroupEvent.
      String event = "{\"@type\":\"MoveGroupEvent\",\"sourceId\":\"g\",\"vmsToChangeLocation\":[\"java.util.ArrayList\",[]]}";
      assertEquals(MoveGroupEvent.class, binding.deserializeEvent(event).getClass());

      String other = event.replace("java.util.ArrayList", OtherList.class.getName());
      // Putting this test's own list class in the same slot makes deserialization throw.
      assertThrows(RuntimeException.class, () -> binding.deserializeEvent(other));
      // A count of zero shows the type was refused before its constructor ever ran.
      assertEquals(0, OtherList.made.get());
   }
}
