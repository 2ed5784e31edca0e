/*
 * Keeps one property-collector subscription per bean. When the HTTP service started event arrives,
 * it asks the subclass for a filter spec and a server view, subscribes through that view's
 * PropertyCollectorManager, and routes each object or error update to the subclass hooks. The
 * subscription is stored as a Future in an atomic reference, so concurrent subscribe calls create
 * at most one subscription, and readers of the token wait for a subscribe that is still running. A
 * disposed flag, set once by destroy, blocks new subscriptions and makes a subscribe that finishes
 * after disposal undo itself.
 */
package com.vmware.hms.monitor.impl;

import com.vmware.hms.HttpServiceStartedEvent;
import com.vmware.hms.fault.FaultFactory;
import com.vmware.hms.net.ServerRegistryHms;
import com.vmware.jvsl.pcm.AsyncUpdateHandler;
import com.vmware.jvsl.pcm.PropertyCollectorManager;
import com.vmware.jvsl.sessions.net.ConnectionContext;
import com.vmware.jvsl.sessions.net.PropertyCollectibleView;
import com.vmware.jvsl.sessions.net.ServerView;
import com.vmware.vim.binding.impl.vmodl.TypeNameImpl;
import com.vmware.vim.binding.vmodl.TypeName;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.context.ApplicationListener;

/** Abstract monitoring bean that implements basic property collection functionality. */
public abstract class AbstractMonitoringBean
      implements ApplicationListener<HttpServiceStartedEvent>,
                 DisposableBean {

   private final Logger logger = LoggerFactory.getLogger("hms.monitor");
   protected final ServerRegistryHms serverRegistry;
   /**
    * Null means no subscription. Otherwise it holds the task that creates one: still running, done
    * with a handler, or failed until the subscribing thread resets it. Readers call get() and so
    * may block until that thread finishes task.run().
    */
   private final AtomicReference<Future<PCUpdateHandlerImpl>> handlerRef =
         new AtomicReference<>(null);
   /**
    * Goes from false to true once, in destroy, and never back. subscribe checks it both before
    * installing a task and after the subscription is made.
    */
   private final AtomicBoolean disposed = new AtomicBoolean(false);

   public AbstractMonitoringBean(ServerRegistryHms serverRegistry) {
      this.serverRegistry = serverRegistry;
   }

   @Override
   public void onApplicationEvent(HttpServiceStartedEvent event) {
      try {
         // Any exception from init, including one from an overriding subclass, is rethrown as an
         // HMS runtime fault naming the concrete bean class.
         init();
      } catch (Exception e) {
         throw FaultFactory.newHmsRuntimeFault(
               "Error creating subscription for:" + this.getClass().getCanonicalName(), e);
      }
   }

   public void init() {
      this.subscribe();
   }

   @Override
   public void destroy() throws Exception {
      // getAndSet makes destroy idempotent: a second call sees true and returns without
      // unsubscribing again.
      if (disposed.getAndSet(true)) {
         return;
      }
      removeSubscription();
   }

   protected void removeSubscription() {
      // Taking the future out with getAndSet lets only one caller unsubscribe a given
      // subscription. Afterwards subscribe sees null and may create a new one unless the bean is
      // disposed.
      final Future<PCUpdateHandlerImpl> f = handlerRef.getAndSet(null);
      if (f == null) {
         return;
      }

      final PCUpdateHandlerImpl uh;
      try {
         // Blocks if another thread is still running the subscribe task for this future.
         uh = f.get();
      } catch (InterruptedException e) {
         // Restores the interrupt flag before rethrowing unchecked, so callers further up can
         // still see the interruption.
         Thread.currentThread().interrupt();
         throw new RuntimeException(e);
      } catch (ExecutionException e) {
         //this happens if the future completed exceptionally - meaning we never subscribed.
         return;
      }

      try {
         // Failures are only logged, so destroy and onDisconnect do not throw. The future is
         // already cleared, so this token is dropped either way.
         uh.pcm.unsubscribe(uh.subscriptionToken);
      } catch (Exception e) {
         logger.warn(
               "Failed to remove property monitoring subscription: " + uh.subscriptionToken
               + " for " + this.getClass().getCanonicalName() + " bean: " + e.toString(), e);
      }
   }

   protected void subscribe() {
      // A quick early exit. The compareAndSet below is what actually stops two threads from both
      // subscribing.
      if (handlerRef.get() != null || disposed.get()) {
         return;
      }
      try {
         // Prepare filter spec using concrete bean implementation
         final PropertyCollector.FilterSpec filter = prepareFilterSpec();
         // A null filter is only logged. Execution goes on and passes it to pcm.subscribe.
         if (filter == null) {
            logger.debug("NULL filter spec passed ignoring.");
         }

         // create subscription for property changes
         final ServerView<? extends ConnectionContext> view = getServerView();
         // Only views that expose a PropertyCollectorManager can be subscribed. On this return
         // handlerRef stays null, so a later subscribe call can try again.
         if (!(view instanceof PropertyCollectibleView)) {
            logger.error("The selected view does not support property monitoring: "
                  + view.getClass().getName());
            return;
         }

         final PropertyCollectorManager pcm =
               ((PropertyCollectibleView) view).getPropertyCollectorManager();
         // Wrapping the subscribe call in a FutureTask lets the task be published before it runs,
         // so getSubscriptionToken and removeSubscription wait for the real token. The handler
         // exists before pcm.subscribe so it can take updates at once.
         final FutureTask<PCUpdateHandlerImpl> task = new FutureTask<>(() -> {
            final PCUpdateHandlerImpl handler = new PCUpdateHandlerImpl(pcm);
            handler.subscriptionToken = pcm.subscribe(filter, partialUpdatesRequired(),
                  handler, null);
            return handler;
         });

         // Only the thread that installs its task runs it. A losing thread returns and leaves the
         // first subscription in place.
         if (!handlerRef.compareAndSet(null, task)) {
            return;
         }
         // Runs the subscription on the calling thread, so the get() below does not wait on any
         // other thread.
         task.run();

         try {
            final PCUpdateHandlerImpl updateHandler = task.get();
            logger.info("Property monitoring subscription created: "
                  + updateHandler.subscriptionToken + " for " + this.getClass().getCanonicalName()
                  + " bean");
         } catch (final ExecutionException ee) {
            logger.error("Failed to subscribe to PCM for " + this.getClass().getCanonicalName(),
                  ee);
            // Clears the reference only if it still holds this failed task, so a later subscribe
            // can retry. A reference already taken by removeSubscription is left alone.
            handlerRef.compareAndSet(task, null);
            return;
         }

         // If destroy ran before the compareAndSet, its removeSubscription saw null and did
         // nothing. This re-check removes the subscription made after that.
         if (disposed.get()) {
            removeSubscription();
         }
      } catch (Exception e) {
         logger.error("Failed to create property monitoring subscription for "
                      + this.getClass().getCanonicalName() + " bean: "
                      + e.getMessage(), e);
      }
   }

   /**
    * Implemented by actual classes will be called for each received
    * {@link PropertyCollector.ObjectUpdate}.
    *
    * @param subscriptionToken
    * The subscription token associated with the update
    * @param objUpdate
    * The {@link PropertyCollector.ObjectUpdate} as received from PCM
    */
   protected abstract CompletableFuture<Void> processObjectUpdate(
         String subscriptionToken, PropertyCollector.ObjectUpdate objUpdate,
         Object callbackObject);

   /**
    * Called for any error that PCM is reporting.
    *
    * By default a log message is written and the error handled ignored.
    *
    * @param subscriptionToken
    * PCM's subscriptionToken
    * @param fault
    * Fault reported
    * @param callbackObject
    * The callback information
    * @return CompletableFuture
    */
   protected CompletableFuture<Void> processErrorUpdate(String subscriptionToken,
         Throwable fault, Object callbackObject) {
      // The default only logs. The completed future reports the error update as handled.
      logger.error("{} with subscription token {} received an error update: {}",
            this.getClass().getCanonicalName(), subscriptionToken, fault);
      return CompletableFuture.completedFuture(null);
   }

   /**
    * Whether partial updates are needed.
    *
    * @return true for partial updates otherwise false.
    */
   protected boolean partialUpdatesRequired() {
      // The value is passed straight to pcm.subscribe. Subclasses override it to ask for partial
      // updates.
      return false;
   }

   /**
    * Creates the Filterspec that belongs to the subscription.
    *
    * @return filterspec describing the subscription
    * @throws Exception
    * error while preparing the property filter.
    */
   protected abstract PropertyCollector.FilterSpec prepareFilterSpec() throws Exception;

   /**
    * Create server view for the given PCM based view. Implemented by concrete bean.
    *
    * @return PCM based server view instance
    * @throws InterruptedException
    * if interrupted while getting the view
    * @throws ExecutionException
    * Any error that occurred while getting the view
    */
   protected abstract ServerView<? extends ConnectionContext> getServerView()
         throws InterruptedException, ExecutionException;

   /**
    * Get Server registry usable for the implemented subclasses.
    *
    * @return the serverRegistry instance.
    */
   protected ServerRegistryHms getServerRegistry() {
      return serverRegistry;
   }

   /**
    * Converts string type into {@link TypeName}. This uses
    * {@link VmodlTypeMap} internally.
    *
    *
    * @param objType
    *       object type as string (e.g. "HostSystem")
    * @return {@link TypeName} value representing passed object type
    */
   protected static TypeName stringToType(String objType) {
      // Uses the global VMODL type map, so objType must be a VMODL type name such as "HostSystem".
      final VmodlTypeMap typeMap = VmodlTypeMap.Factory.getTypeMap();
      return new TypeNameImpl(typeMap.getVmodlType(objType));
   }

   /** Returns the PCM subscription token corresponding to this bean. */
   protected String getSubscriptionToken() {
      // Returns null when not subscribed, after removal, or when the subscribe failed. It blocks
      // while a subscribe is still running.
      final Future<PCUpdateHandlerImpl> f = handlerRef.get();
      if (f == null) {
         return null;
      }
      try {
         return f.get().subscriptionToken;
      } catch (ExecutionException e) {
         //this happens if the future completed exceptionally - meaning we never subscribed.
         return null;
      } catch (InterruptedException ie) {
         Thread.currentThread().interrupt();
         throw new RuntimeException(ie);
      }
   }

   /**
    * Implementation of AsyncUpdateHandler, which wraps client side update
    * handlers
    */
   private class PCUpdateHandlerImpl implements AsyncUpdateHandler {
      /**
       * Kept so removeSubscription unsubscribes from the same manager the subscription was made
       * with.
       */
      final PropertyCollectorManager pcm;
      /**
       * First set by the subscribing thread from the return value of pcm.subscribe, then
       * overwritten with the token passed to each callback. Callbacks may run on other threads,
       * hence volatile.
       */
      volatile String subscriptionToken;

      PCUpdateHandlerImpl(PropertyCollectorManager pcm) {
         this.pcm = pcm;
      }

      @Override
      public CompletableFuture<Void> handleObjectUpdate(final String subscriptionToken,
            final PropertyCollector.ObjectUpdate objUpdate, Object callbackObject) {
         // A callback can arrive before pcm.subscribe returns. In that case the assignment in the
         // subscribe task overwrites this value afterwards.
         this.subscriptionToken = subscriptionToken;
         // Exceptions the subclass throws synchronously become a failed future, so the manager
         // always gets a future back. handleErrorUpdate does the same.
         try {
            return processObjectUpdate(subscriptionToken, objUpdate, callbackObject);
         } catch (Throwable t) {
            logger.error("{} failed to process object update: {}",
                  AbstractMonitoringBean.this.getClass().getCanonicalName(), objUpdate, t);
            final CompletableFuture<Void> result = new CompletableFuture<>();
            result.completeExceptionally(t);
            return result;
         }
      }

      @Override
      public CompletableFuture<Void> handleErrorUpdate(final String subscriptionToken,
            Throwable fault, Object callbackObject) {
         this.subscriptionToken = subscriptionToken;
         try {
            return processErrorUpdate(subscriptionToken, fault, callbackObject);
         } catch (Throwable t) {
            logger.error("{} failed to process error update: {}",
                  AbstractMonitoringBean.this.getClass().getCanonicalName(), fault, t);
            final CompletableFuture<Void> result = new CompletableFuture<>();
            result.completeExceptionally(t);
            return result;
         }
      }
   }
}
