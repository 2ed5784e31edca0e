/*
 * Decorates an AsyncUpdateHandler so that each object or error update reaches the delegate inside
 * a runnable that has passed through the default wrappers. Because Runnable returns nothing, the
 * pending call and its future are handed in and out through instance fields, set just before the
 * run and cleared right after it.
 */
package com.vmware.hms.util.pcm;

import com.vmware.hms.util.Log4jThreadConfigurator;
import com.vmware.hms.util.executor.LoggerOpIdConfigurator;
import com.vmware.jvsl.executors.RunnableWrapper;
import com.vmware.jvsl.pcm.AsyncUpdateHandler;
import com.vmware.jvsl.sessions.net.impl.TlsPreservingWrapper;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

/**
 * Runs the delegate's update callbacks through the default runnable wrappers.
 */
public class UpdateHandlerWrapper implements AsyncUpdateHandler {

   private static final RunnableWrapper[] DEFAULT_WRAPPERS = {
         new LoggerOpIdConfigurator(new Log4jThreadConfigurator()),
         new TlsPreservingWrapper()};
   
   private final AsyncUpdateHandler delegate;

   // For capturing the result.
   private CompletableFuture<Void> result;
   private Supplier<CompletableFuture<Void>> currentOp;
   private final Runnable handleUpdateRunnable;

   /**
    * Wrappers apply in array order, each one around the previous result, so the last wrapper in
    * DEFAULT_WRAPPERS ends up outermost and runs first.
    */
   private static Runnable decorateRunnable(Runnable runnable) {
      for (RunnableWrapper wrapper : DEFAULT_WRAPPERS) {
         runnable = wrapper.wrapRunnable(runnable);
      }
      return runnable;
   }
   
   private UpdateHandlerWrapper(AsyncUpdateHandler delegate) {
      this.delegate = Objects.requireNonNull(delegate, "Delegate handler is null.");

      // The runnable is built once per instance and never changes; only currentOp varies,
      // supplying the call to make.
      handleUpdateRunnable = decorateRunnable(() -> result = currentOp.get());
   }

   @Override
   public CompletableFuture<Void> handleObjectUpdate(String subscriptionToken,
         PropertyCollector.ObjectUpdate objUpdate, Object callbackObject) {
      return executeInCapturedContext(() -> delegate.handleObjectUpdate(subscriptionToken, objUpdate, callbackObject));
   }

   @Override
   public CompletableFuture<Void> handleErrorUpdate(String subscriptionToken,
         Throwable fault, Object callbackObject) {
      return executeInCapturedContext(() -> delegate.handleErrorUpdate(subscriptionToken, fault, callbackObject));
   }

   public static AsyncUpdateHandler wrap(AsyncUpdateHandler delegate) {
      return new UpdateHandlerWrapper(delegate);
   }

   /**
    * These fields are shared per instance, so calls on one wrapper must not overlap. The finally
    * clears them even if the delegate throws, so no stale operation or future is left behind.
    */
   private CompletableFuture<Void> executeInCapturedContext(Supplier<CompletableFuture<Void>> op) {
      currentOp = op;
      try {
         handleUpdateRunnable.run();
         return result;
      } finally {
         result = null;
         currentOp = null;
      }
   }

   @Override
   public String toString() {
      return "UpdateHandlerWrapper{" + "delegate=" + delegate + '}';
   }

}
