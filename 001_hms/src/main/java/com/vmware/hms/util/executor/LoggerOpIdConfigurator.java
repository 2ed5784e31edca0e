/*
 * Wraps tasks so that a ThreadConfigurator is called before and after each one, with a runnable
 * whose diagnostic context is the executing thread's current request context. Any exception from
 * before() or after() is logged at warn level and swallowed, so it never stops the task or
 * replaces its result or exception. The context is read when the wrapped task starts, so it
 * reflects whatever was set on that thread at that moment.
 */
package com.vmware.hms.util.executor;

import com.vmware.jvsl.executors.ExecutableWrapper;
import com.vmware.jvsl.executors.RunnableWrapper;
import com.vmware.jvsl.sessions.net.ThreadLocalStorage;
import com.vmware.vim.vmomi.core.RequestContext;
import com.vmware.vim.vmomi.server.common.DiagnosticContextProvider;
import com.vmware.vim.vmomi.server.common.ThreadConfigurator;

import java.util.Map;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Configures the operation ID for the logger, if there is one in the Diagnostic context.<br>
 *
 * The current thread's request context is handed to the logger configurator
 * before the operation runs and again after it finishes.
 */
public class LoggerOpIdConfigurator implements ExecutableWrapper {

   /**
    * Messages go under RunnableWrapper's logger name, not under this class's name.
    */
   private static final Logger logger =
         LoggerFactory.getLogger(RunnableWrapper.class);

   private final ThreadConfigurator loggerConfigurator;

   public LoggerOpIdConfigurator(ThreadConfigurator loggerConfigurator) {
      this.loggerConfigurator = loggerConfigurator;
   }

   @Override
   public <T> Callable<T> wrapCallable(final Callable<T> callable) {
      return new Callable<T>() {
         @Override
         public T call() throws Exception {
            // The configurator accepts only a runnable, so a no-op runnable carries the context.
            // The callable itself runs outside that wrapper.
            RunnableWithDiagnosticContext runnableWithDC = new RunnableWithDiagnosticContext(
                  new Runnable() { @Override public void run() {}}, ThreadLocalStorage.getRequestContext());
            try {
               loggerConfigurator.before(runnableWithDC);
            } catch (Exception e) {
               if (logger.isWarnEnabled()) {
                  logger.warn("Exception thrown on loggerConfigurator.before()", e);
               }
            }
            try {
               return callable.call();
            } finally {
               // after() runs in a finally block, so it is called even when the callable throws.
               // The callable's own exception is still the one that propagates.
               try {
                  loggerConfigurator.after(runnableWithDC);
               } catch (Exception e) {
                  if (logger.isWarnEnabled()) {
                     logger.warn("Exception thrown on loggerConfigurator.after()", e);
                  }
               }
            }
         }
      };
   }

   @Override
   public Runnable wrapRunnable(final Runnable runnable) {
      return new Runnable() {
         @Override
         public void run() {
            // Captures the request context on the executing thread at run time; it is null if
            // nothing has been set there.
            Runnable runnableWithDC = new RunnableWithDiagnosticContext(runnable, ThreadLocalStorage.getRequestContext());
            try {
               loggerConfigurator.before(runnableWithDC);
            } catch (Exception e) {
               if (logger.isWarnEnabled()) {
                  logger.warn("Exception thrown on loggerConfigurator.before()", e);
               }
            }
            try {
               // Runs the task through the wrapper, which only delegates to the original runnable.
               runnableWithDC.run();
            } finally {
               try {
                  loggerConfigurator.after(runnableWithDC);
               } catch (Exception e) {
                  if (logger.isWarnEnabled()) {
                     logger.warn("Exception thrown on loggerConfigurator.after()", e);
                  }
               }
            }
         }
      };
   }

   /**
    * Pairs a runnable with a request context so the configurator can read the context through
    * DiagnosticContextProvider.
    */
   private static class RunnableWithDiagnosticContext implements Runnable, DiagnosticContextProvider {

      private final Runnable runnable;
      private final RequestContext requestContext;

      RunnableWithDiagnosticContext(Runnable runnable, RequestContext requestContext) {
         this.runnable = runnable;
         this.requestContext = requestContext;
      }

      @Override
      public void run() {
         runnable.run();
      }

      @Override
      public Map<String, Object> getDiagnosticContext() {
         // The request context is returned directly as the map, so the configurator sees the
         // thread's live context rather than a snapshot.
         return requestContext;
      }

   }


}
