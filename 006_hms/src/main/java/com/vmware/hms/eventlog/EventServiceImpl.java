/*
 * Records outgoing events once per destination site, and hands incoming events to asynchronous
 * handlers with retries. Each handler is filed under the event class named by its
 * AsyncEventHandler type argument. Dispatch gathers the handlers for the event's exact class plus
 * those filed under Event itself, runs each with retries, and turns the failure counts into a
 * processing report. logEvent needs an active transaction, fills in the source site and operation
 * id, serializes the event once, and stores one outgoing entry for the event's alias or for every
 * known peer. The constructor stream and the peer added/removed listeners keep the peer set
 * current.
 */
package com.vmware.hms.eventlog;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.vmware.hms.app.event.PeerSiteAddedEvent;
import com.vmware.hms.app.event.PeerSiteRemovedEvent;
import com.vmware.hms.event.AbstractEvent;
import com.vmware.hms.event.AsyncEventHandler;
import com.vmware.hms.event.Event;
import com.vmware.hms.event.EventService;
import com.vmware.hms.eventlog.IncomingEventProcessor.EventProcessingReport;
import com.vmware.jvsl.util.DiagnosticContext;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.transaction.support.TransactionSynchronizationManager;

public class EventServiceImpl implements EventService {

   /**
    * Carries only an entity type and id; every Event accessor returns null.
    */
   @JsonTypeName("EventEntityRef")
   public static class EventEntityRef implements Event<String> {

      String entityType;
      String entityId;

      public String getEntityId() {
         return entityId;
      }

      @Override
      public String getSourceId() {
         return null;
      }

      @Override
      public Long getSourceVersion() {
         return null;
      }

      @Override
      public String getSourceType() {
         return null;
      }

      @Override
      public String getSourceSiteId() {
         return null;
      }

      @Override
      public String getDestinationSiteId() {
         return null;
      }

      @Override
      public String getDestinationSiteAlias() {
         return null;
      }

      @Override
      public String getLogOperationId() {
         return null;
      }
   }

   public interface EventEntity {

      void setId(String id);
   }

   private final static Logger logger = LoggerFactory.getLogger(EventServiceImpl.class);

   @Autowired
   private EventLogCounter eventLogCounter;

   @Autowired
   private EventBinding<String> eventBinding;

   /**
    * Keys are event classes resolved from handler type arguments, and the Event.class key holds
    * handlers that receive every event. The sets are copy-on-write: they are replaced under
    * synchronized(this) and never changed after being stored, so dispatch can iterate them without
    * locking.
    */
   private final Map<Class<? extends Event<?>>, Set<AsyncEventHandler<? extends Event<?>>>>
            handlerMap =
            new ConcurrentHashMap<>();

   protected String thisSiteUuid;

   /**
    * Used as a concurrent set of peer site ids; the value is always an empty string.
    */
   private final Map<String, String> peerSites = new ConcurrentHashMap<>();
   @PersistenceContext
   private EntityManager em;

   public static final boolean TEST_MODE = false;

   public EventServiceImpl(
            String siteUuid,
            List<AsyncEventHandler<? extends Event<?>>> eventHandlers,
            Stream<String> peerSiteIDs) {
      this.thisSiteUuid = siteUuid;
      // A null handler list counts as empty; handlers are registered before the peer sites are
      // loaded.
      for (int i = 0, size = eventHandlers != null ? eventHandlers.size() : 0; i < size; i++) {
         registerEventHandler(eventHandlers.get(i));
      }
      init(peerSiteIDs);
   }

   private void init(Stream<String> peerSiteIDs) {
      if (peerSiteIDs != null) {
         peerSiteIDs.forEach(siteId -> handlePeerSiteAdded(siteId));
      }
      logger.info("init completed");
   }

   @EventListener
   public void handlePeerSiteAddedEvent(PeerSiteAddedEvent peerSite) {
      handlePeerSiteAdded(peerSite.getSiteId());
   }

   @EventListener
   public void handlePeerSiteRemovedEvent(PeerSiteRemovedEvent peerSite) {
      handlePeerSiteRemoved(peerSite.getSiteId());
   }

   private void handlePeerSiteAdded(String peerSiteId) {
      logger.debug("peer add: " + peerSiteId);
      // Adding a site that is already known only overwrites its empty value, so duplicates are
      // harmless.
      peerSites.put(peerSiteId, ""); // key is the site id
   }

   private void handlePeerSiteRemoved(String peerSiteId) {
      logger.debug("peer remove: " + peerSiteId);
      peerSites.remove(peerSiteId);
   }

   CompletableFuture<EventProcessingReport> dispatchEvent(Event<?> event, int maxRetries, Executor exec) {
      // Lookup uses the exact runtime class, so only handlers filed under that class or under
      // Event.class match.
      Class<? extends Event> eventType = (Class<? extends Event>) event.getClass();
      // First, get handlers using the event class...
      Set<AsyncEventHandler<? extends Event<?>>> typedHandlers = handlerMap.get(eventType);
      if (typedHandlers == null) {
         typedHandlers = Collections.emptySet();
      }

      // ...then, get generic handlers...
      Set<AsyncEventHandler<? extends Event<?>>> untypedHandlers = handlerMap.get(Event.class);
      if (untypedHandlers == null) {
         untypedHandlers = Collections.emptySet();
      }

      // ...the event counts as processed when there are no handlers for it
      if (typedHandlers.isEmpty() && untypedHandlers.size() == 0) {
         return CompletableFuture.completedFuture(EventProcessingReport.PROCESSED);
      }

      // Dispatch the event to the listeners
      CompletableFuture<Integer> typedResult = dispatchEvent(typedHandlers, event, maxRetries, exec);
      CompletableFuture<Integer> untypedResult =
               dispatchEvent(untypedHandlers, event, maxRetries, exec);

      int typedSize = typedHandlers.size();
      int untypedSize = untypedHandlers.size();

     // Return an EventProcessingReport with the appropriate enum value depending on the failure counts.
     return typedResult.thenCombine(untypedResult, (typedFailures, untypedFailures) -> {
            // POISON means every handler failed, e.g. typed 2 of 2 and untyped 1 of 1. With no
            // typed handlers, 0 equals 0, so a single failing untyped handler also gives POISON.
            // Typed 1 of 2 and untyped 0 of 1 gives PARTIALLY_PROCESSED, and 0 and 0 gives
            // PROCESSED.
            if (typedFailures == typedSize && untypedFailures == untypedSize) {
               return EventProcessingReport.POISON;
            } else if (typedFailures + untypedFailures > 0) {
               return EventProcessingReport.PARTIALLY_PROCESSED;
            }
            return EventProcessingReport.PROCESSED;
         });
   }

   /**
    * @return A completable future with the number of failures.
    */
   private CompletableFuture<Integer> dispatchEvent(
            Set<AsyncEventHandler<? extends Event<?>>> handlers,
            Event<?> event,
            int maxRetries,
            Executor exec) {
      // Shared by all the handler futures, which may complete on different threads, hence the
      // atomic counter. The per-handler chains turn errors into false, so allOf completes normally
      // and then reads the final count.
      AtomicInteger failures = new AtomicInteger(0);

      return CompletableFuture.allOf(
               handlers.stream()
                        .map(h -> dispatchEvent(h, event, maxRetries, 1, exec).thenAccept(res -> {
                           if (!res) {
                              failures.incrementAndGet();
                           }
                        }))
                        .toArray(CompletableFuture[] ::new)).thenApply($ -> failures.get());
   }

   /**
    * Dispatch an event to a handler, trying to given number of time before failing if the handler
    * can't process the given event.
    *
    * @param handler The handler(determined during registration) handling the given event.
    * @param event The event being processed.
    * @param maxRetries Max number of attempts to process.
    * @param currentTry The number of the current attempt at processing the event.
    * @param exec executor used to run the dispatch, null means that the thread of the succeeding
            operation is used.
    * @return CompletableFuture<Boolean> telling whether the handler processed the event.
    */
   private CompletableFuture<Boolean> dispatchEvent(AsyncEventHandler handler, Event<?> event, int maxRetries, int currentTry, Executor exec) {    // If the handler could not process the event `maxRetries` times, return failure to dispatch.
      // With maxRetries 3, attempts 1, 2 and 3 call the handler and attempt 4 reports failure; a
      // maxRetries of 0 or less fails without calling the handler at all.
      if (currentTry > maxRetries) {
         logger.error("handler "
                  + handler
                  + " failed to process event "
                  + event
                  + " for maxRetries="
                  + maxRetries
                  + " times");
         return CompletableFuture.completedFuture(false);
      }

      // handle maps both success and any exception to a boolean, so the retry chain never
      // completes exceptionally.
      return dispatchEvent(handler, event, exec).handle((result, err) -> {
         if (err == null) { // If the handler succeeded,return with success.
            return true;
         } else { // Else, log the error and return failure to retry.
            logger.error("handler "
                     + handler
                     + " failed to process event "
                     + event
                     + " for "
                     + currentTry
                     + " time", err);
            return false;
         }
      }).thenCompose(res -> {
         if (res) { // handler processed the event,just return succeeded dispatch.
            return CompletableFuture.completedFuture(true);
         } else { // The handler could not process the events,retry.
            // Retries pass a null executor, so they run on the thread that completed the failed
            // attempt rather than on exec.
            return dispatchEvent(handler, event, maxRetries, currentTry + 1, null);
         }
      });
   }

   /**
    * Dispatch an event to a handler.
    *
    * @param handler  The handler(determined during registration) handling the given event.
    * @param event    The event being processed.
    * @param exec     executor used to run the dispatch,null means that the thread of the succeeding
                      operation is used
    * @return the handler's CompletableFuture<Void>.
    */
   private CompletableFuture<Void> dispatchEvent(AsyncEventHandler handler,
            Event<?> event,
            Executor exec) {

      // Wraps an exception thrown synchronously by the handler into a failed future, so it is
      // counted and retried like an asynchronous failure.
      Supplier<CompletableFuture<Void>> supplier = () -> {
         try {
            return handler.handleEvent(event);
         } catch (Throwable t) { // Trap any exception thrown by the handler.
            logger.error("Failed to invoke handler "
                     + handler
                     + " for event "
                     + event,
                     t);
            CompletableFuture<Void> result = new CompletableFuture<>();
            result.completeExceptionally(t);
            return result;
         }
      };

      if (exec == null) {
         return supplier.get();
      } else {
         // supplyAsync yields a future of the handler's future; thenCompose(identity) flattens it
         // so the result completes only when the handler's own future does.
         return CompletableFuture.supplyAsync(supplier, exec).thenCompose(Function.identity());
      }
   }

   /**
    * Looks only at the interfaces the handler's own class declares directly, not those of its
    * superclasses. If the type argument is itself generic, its raw class is used, and if several
    * match, the last one found wins. If the class does not declare AsyncEventHandler with a type
    * argument, a RuntimeException is thrown.
    */
   private static Class<? extends Event<?>> determineEventHandlerEventType(
            AsyncEventHandler<? extends Event<?>> eventHandler) {
      // Extract the type parameter of the interface: AsyncEventHandler<Type>
      Class<? extends Event<?>> eventType = null;
      for (Type type : eventHandler.getClass().getGenericInterfaces()) {
         if (type instanceof ParameterizedType) {     // Once the generic interface(AsyncEventHandler) is found
            ParameterizedType parameterizedType = (ParameterizedType) type;
            if (parameterizedType.getRawType() == AsyncEventHandler.class) {
               Type actualType = parameterizedType.getActualTypeArguments()[0];
               if (actualType instanceof ParameterizedType) {
                  eventType = (Class<? extends Event<?>>) ((ParameterizedType) actualType).getRawType();
               } else {
                  eventType = (Class<? extends Event<?>>) actualType;
               }
            }
         }
      }

      if (eventType == null) {
         throw new RuntimeException("Unable to determine EventHandler's ["
                  + eventHandler
                  + "] event type");
      }
      return eventType;
   }

   private void enrichEvent(Event<?> event) {
      // Only AbstractEvent instances without a source site are changed; the operation id is filled
      // in only in that same case, and only when it is missing.
      if (event.getSourceSiteId() == null && event instanceof AbstractEvent) {
         AbstractEvent ae = (AbstractEvent) event;
         ae.setSourceSiteId(thisSiteUuid);

         if (event.getLogOperationId() == null) {
            String opId = DiagnosticContext.getDiagnosticContext().getOperationId();
            ae.setLogOperationId(opId);
         }
      }
   }

   @Override
   public void logEvent(Event<?> event) {
      // check if transaction is active
      if (!TransactionSynchronizationManager.isActualTransactionActive()) {
         throw new IllegalStateException("no active transaction during event logging");
      }

      enrichEvent(event);

      // The serialized form and the timestamp are computed once and shared by every destination
      // entry.
      String serializedEvent = eventBinding.serializeEvent(event);
      // The source id must be non-null here, or a NullPointerException is thrown.
      String sourceId = event.getSourceId().toString();
      Long sourceVersion = event.getSourceVersion();
      String destinationSiteAlias = event.getDestinationSiteAlias();
      Long timestamp = System.currentTimeMillis();

      // An explicit alias produces exactly one entry, whatever the peer set holds. Otherwise one
      // entry is written per currently known peer, and with no peers nothing is stored.
      if (destinationSiteAlias != null) {
         logEvent(event, sourceId, sourceVersion, timestamp, serializedEvent, destinationSiteAlias);
      } else {
         peerSites.forEach((peerSiteId, x) -> logEvent(event,
                  sourceId,
                  sourceVersion,
                  timestamp,
                  serializedEvent,
                  peerSiteId));
      }
   }

   /**
    * destinationSite is either the event's alias or a peer site id supplied by the public
    * logEvent.
    */
   private void logEvent(Event<?> event, String sourceId, Long sourceVersion, Long timestamp, String serializedEvent, String destinationSite) {
      OutgoingEventLogEntity eventLog =
				new OutgoingEventLogEntity(
            sourceId,
            sourceVersion,
												destinationSite,
            event.getSourceType(),
            timestamp,
            serializedEvent);
      persistEventLog(eventLog, event);

      // The guard avoids building the message string when debug logging is off.
      if (logger.isDebugEnabled()) {
         logger.debug("logEvent: (stream: "
                  + eventLog.getSourceType()
                  + "/"
                  + eventLog.getSourceId()
                  + " #"
                  + eventLog.getSourceVersion()
                  + "; id:"
                  + eventLog.getId()
                  + "; time:"
                  + eventLog.getTimestamp()
                  + ") "
                  + serializedEvent);
      }
   }

   /**
    * Storage is handed entirely to eventLogCounter.handleEventLogPersist.
    */
   private void persistEventLog(OutgoingEventLogEntity eventLog, Event<?> event) {
      eventLogCounter.handleEventLogPersist(eventLog);
   }

   @Override
   public final void registerEventHandler(AsyncEventHandler<? extends Event<?>> eventHandler) {
      logger.debug("registerEventHandler: " + eventHandler);
      // Resolved outside the lock; an unresolvable handler throws before handlerMap is touched.
      Class<? extends Event<?>> eventType = determineEventHandlerEventType(eventHandler);
      // Copies the current set, adds to the copy and stores it, so readers never see a set while
      // it is being changed.
      synchronized (this) {
         Set<AsyncEventHandler<? extends Event<?>>> handlers = handlerMap.get(eventType);
         if (handlers == null) {
            handlers = new HashSet<>();
         } else {
            handlers = new HashSet<>(handlers);
         }
         // Adding an equal handler again leaves the set as it was.
         handlers.add(eventHandler);
         handlerMap.put(eventType, handlers);
      }
      logger.debug("handlerMap=" + handlerMap);
   }

   @Override
   public void unregisterEventHandler(AsyncEventHandler<? extends Event<?>> eventHandler) {
      logger.debug("unregisterEventHandler: " + eventHandler);
      Class<? extends Event<?>> eventType = determineEventHandlerEventType(eventHandler);
      synchronized (this) {
         Set<AsyncEventHandler<? extends Event<?>>> handlers = handlerMap.get(eventType);
         if (handlers != null) {
            // When the last handler goes, the key is removed, and dispatch then treats the missing
            // entry as an empty set.
            if (handlers.size() == 1 && handlers.contains(eventHandler)) {
               handlerMap.remove(eventType);
            } else {
               handlers = new HashSet<>(handlers);
               handlers.remove(eventHandler);
               handlerMap.put(eventType, handlers);
            }
         }
      }
      logger.debug("handlerMap=" + handlerMap);
   }
}
