/*
 * Spring event multicaster that hands events whose class carries AsyncEvent to a separate
 * asynchronous multicaster and delivers all other events on the caller's thread. Listener
 * registration and removal are copied into the async multicaster, so both deliver to the same
 * listeners. For TimeoutEvent only, synchronous delivery to each listener is retried up to the
 * configured count. A failure of any other event stops delivery at once, while timeout failures
 * are gathered across all listeners and thrown together as one TimeoutEventHandlingException.
 */
package com.vmware.hms;

import com.vmware.hms.app.event.AsyncEvent;
import com.vmware.hms.event.timeout.TimeoutEvent;
import com.vmware.hms.event.timeout.TimeoutEventHandlingException;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.AbstractApplicationEventMulticaster;
import org.springframework.context.event.ApplicationEventMulticaster;
import org.springframework.core.ResolvableType;

public class HmsApplicationEventMulticaster extends
      AbstractApplicationEventMulticaster {

   private static final Logger LOG = LoggerFactory
         .getLogger(HmsApplicationEventMulticaster.class);

   /**
    * Number of attempts per listener for a timeout event, read from the
    * timeout-event-max-retry-count property; with 3, a listener is called at most three times.
    */
   private final int timeoutEventMaxRetryCount;

   private ApplicationEventMulticaster asyncEventMulticaster;

   @Autowired
   public HmsApplicationEventMulticaster(
         @Qualifier("asyncEventMulticaster") ApplicationEventMulticaster asyncEventMulticaster,
         @Value("${timeout-event-max-retry-count}") int timeoutEventMaxRetryCount) {

      super();

      this.asyncEventMulticaster = asyncEventMulticaster;
      this.timeoutEventMaxRetryCount = timeoutEventMaxRetryCount;
   }

   @Override
   public void addApplicationListener(ApplicationListener listener) {
      super.addApplicationListener(listener);
      // Copied so that async events reach the same listener set as synchronous ones.
      this.asyncEventMulticaster.addApplicationListener(listener);
   }

   @Override
   public void removeApplicationListener(ApplicationListener listener) {
      super.removeApplicationListener(listener);
      this.asyncEventMulticaster.removeApplicationListener(listener);
   }

   @Override
   public void removeAllListeners() {
      super.removeAllListeners();
      this.asyncEventMulticaster.removeAllListeners();
   }

   @Override
   public void multicastEvent(ApplicationEvent event) {
      // A null type makes the two-argument form resolve the type from the event instance.
      this.multicastEvent(event, null);
   }

   @Override
   public void multicastEvent(ApplicationEvent event,
                              ResolvableType resolvableType) {
      // Dispatch events annotated with AsyncEvent to the async multicaster
      if (event.getClass().getAnnotation(AsyncEvent.class) != null) {
         // Async events are handed over whole and never reach the retry or error-gathering logic
         // below.
         this.asyncEventMulticaster.multicastEvent(event);
      }
      else {
         if (resolvableType == null) {
            resolvableType = ResolvableType.forInstance(event);
         }
         boolean isTimeoutEvent = (event instanceof TimeoutEvent);
         if (LOG.isDebugEnabled()) {
            if (isTimeoutEvent) {
               if (LOG.isDebugEnabled()) {
                  LOG.debug("multicastTimeoutEvent(" + event + ")");
               }
            }
            else if (LOG.isTraceEnabled()) {
               LOG.trace("multicastEvent(" + event + ")");
            }
         }
         Map<Object, RuntimeException> errors = null;
         Collection<ApplicationListener<?>> listeners = getApplicationListeners(
               event, resolvableType);
         for (ApplicationListener listener : listeners) {
            try {
               this.multicastEvent(listener, event, isTimeoutEvent);
            }
            catch (RuntimeException ex) {
               if (isTimeoutEvent) {
                  // Delay event handling errors unwrapping until all listeners are notified
                  // (required for timeout events; records the exception for every listener)
                  if (errors == null) {
                     errors = new HashMap<>();
                  }
                  // Keyed by listener, so each failing listener keeps the exception from its last
                  // attempt.
                  errors.put(listener, ex);
               }
               else {
                  // Simply rethrow 'normal' event handling errors (the remaining listeners
                  // are not notified)
                  throw ex;
               }
            }
         }
         if (errors != null) {
            // Thrown only after every listener has been tried. It carries the failures and the
            // total listener count, so a caller can tell, for example, one failure out of four.
            throw new TimeoutEventHandlingException((TimeoutEvent)event, errors,
                  listeners.size());
         }
      }
   }

   private <E extends ApplicationEvent> void multicastEvent(
         final ApplicationListener<E> listener, final E event,
         boolean isTimeoutEvent) {
      // Example with a count of 3 and a timeout event: attempt 1 fails and is logged as attempt
      // #1, attempt 2 fails and is logged as attempt #2, and attempt 3 fails, is logged as last
      // attempt #3 and is rethrown. A non-timeout event is rethrown after its first failure.
      for (int iter = 1; iter <= this.timeoutEventMaxRetryCount; iter++) {
         try {
            listener.onApplicationEvent(event);
            // A successful call ends the loop, so no further attempts are made.
            break;
         }
         catch (RuntimeException ex) {
            boolean isLastRetry = (iter == this.timeoutEventMaxRetryCount);
            StringBuilder msg = new StringBuilder("Listener [")
                  .append(listener).append("] FAILED to handle event [")
                  .append(event).append("] ");
            if (isTimeoutEvent) {
               msg.append("(").append(isLastRetry ? "last " : "")
                     .append("attempt #").append(iter).append(")");
            }
            LOG.error(msg.toString(), ex);
            if (isTimeoutEvent && !isLastRetry) {
               continue;
            }
            throw ex;
         }
      }
   }
}
