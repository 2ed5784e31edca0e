/*
 * Builds an EventLogManagerImpl in a small Spring context and checks pollEvents against a start
 * sequence. The context holds a fake event log that always returns events 7 and 8, and a peer
 * repository that knows no servers. Starting before the oldest event held raises
 * ObsoleteSequenceFault. Starting at that event delivers only what follows it, through the
 * BlockingFuture passed as the last argument.
 */
package com.vmware.hms.vmomifacade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.vmware.hms.db.repository.HmsServerRepository;
import com.vmware.hms.eventlog.EventLogService;
import com.vmware.hms.eventlog.IncomingEventLogEntity;
import com.vmware.hms.eventlog.OutgoingEventLogEntity;
import com.vmware.vim.binding.hms.EventLogManager;
import com.vmware.vim.binding.hms.fault.ObsoleteSequenceFault;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/** The obsolete-sequence rule of pollEvents: with the check on, the read must start at the caller's number. */
class EventLogManagerImplTest {

   /**
    * Created fresh in setUp and closed in tearDown, so no bean outlives a test.
    */
   private AnnotationConfigApplicationContext context;
   private EventLogManagerImpl manager;

   /** A site's event log that holds events 7 and 8 only. */
   static class FakeEventLogService implements EventLogService {
      @Override
      public List<OutgoingEventLogEntity> pollEvents(String callingSiteUuid, String eventPartitionId,
            long startSequenceNumber, int maxSize, long timeout) {
         // Returns the same two events whatever site, partition, start or size is asked for, so
         // the manager alone decides what to keep or reject.
         return Arrays.asList(event(7), event(8));
      }

      @Override
      public void pushEvents(String fromSite, IncomingEventLogEntity[] eventLogs, boolean continuous) {
      }

      @Override
      public Long getMaxKnownEventLogSequenceNumber(String partnerSiteUuidString) {
         return null;
      }

      private static OutgoingEventLogEntity event(long sequence) {
         OutgoingEventLogEntity event = new OutgoingEventLogEntity("vm-1", 1L, "site-1", "group", 1000L, "{}");
         event.setSequenceNumber(sequence);
         return event;
      }
   }

   @BeforeEach
   void setUp() {
      // No known peers, so no site has an initial sequence that would move the start.
      HmsServerRepository noPeers = (HmsServerRepository) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] { HmsServerRepository.class },
            (proxy, method, args) -> {
               // equals and hashCode are answered by identity, so the proxy acts as one object
               // wherever the container compares or hashes it.
               switch (method.getName()) {
               case "equals":
                  return proxy == args[0];
               case "hashCode":
                  return System.identityHashCode(proxy);
               default:
                  // Every other repository method returns an empty list when its return type is
                  // List, and null otherwise.
                  return List.class.equals(method.getReturnType()) ? Collections.emptyList() : null;
               }
            });
      context = new AnnotationConfigApplicationContext();
      context.registerBean(EventLogService.class, FakeEventLogService::new);
      context.registerBean(HmsServerRepository.class, () -> noPeers);
      // Registered by class, so the container creates it and wires it from the two beans
      // registered above.
      context.registerBean(EventLogManagerImpl.class);
      // refresh must come after every registerBean and before getBean, because it is what creates
      // the beans.
      context.refresh();
      manager = context.getBean(EventLogManagerImpl.class);
   }

   @AfterEach
   void tearDown() {
      context.close();
   }

   @Test
   void startBeforeTheOldestHeldEventIsObsolete() {
      BlockingFuture<EventLogManager.EventLog[]> result = new BlockingFuture<>();
      ObsoleteSequenceFault fault = assertThrows(ObsoleteSequenceFault.class,
            () -> manager.pollEvents("site-1", "partition", 5L, 10, 0L, true, result));
      // The fault reports 7, the first sequence the log can still give.
      assertEquals(7L, fault.getOldestEventLogSequence());
   }

   @Test
   void matchingStartReturnsTheEventsAfterIt() throws Exception {
      BlockingFuture<EventLogManager.EventLog[]> result = new BlockingFuture<>();
      // Start 7 matches the oldest event, so the check passes and event 7, which the caller
      // already has, is left out.
      manager.pollEvents("site-1", "partition", 7L, 10, 0L, true, result);
      EventLogManager.EventLog[] events = result.get();
      assertEquals(1, events.length);
      assertEquals(Long.valueOf(8L), events[0].getSequenceNumber());
   }
}
