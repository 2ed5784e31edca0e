/*
 * Wraps callables and runnables so that each runs with a freshly generated request context in
 * thread-local storage. That context's operation ID gets a "-HMSINT-" suffix and a process-wide
 * sequence number, unless it already carries the tag. The context is cleared in a finally block
 * when the task ends, whether the task returns or throws. The static initializer installs
 * HmsDiagnosticContext as the DiagnosticContext provider when the class is loaded.
 */
package com.vmware.hms.util.executor;

import com.vmware.hms.util.HmsDiagnosticContext;
import com.vmware.jvsl.executors.ExecutableWrapper;
import com.vmware.jvsl.sessions.net.ThreadLocalStorage;
import com.vmware.jvsl.util.DiagnosticContext;
import com.vmware.vim.vmomi.core.RequestContext;
import com.vmware.vim.vmomi.core.impl.RequestContextImpl;
import com.vmware.vim.vmomi.server.util.DiagnosticContextUtils;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Service that generates a Diagnostic context for each wrapped operation.
 *
 * Two formats are supported:
 *
 * <ul>
 * <li> Just the operation ID: OpId1424246606610
 * <li> Operation ID and run instance: OpId1424246606610-HMSINT-3
 * </ul>
 */
public class DiagnosticContextGenerator implements ExecutableWrapper {

   private static final String HMS_INTERNAL_TAG = "-HMSINT-";

   /**
    * Shared by all instances and threads. It starts at 0, so the first suffix is 1, and each
    * configured context takes the next number.
    */
   private static final AtomicInteger counter = new AtomicInteger();

   /**
    * Set the HMS DiagnosticContext provider.
    */
   static {
      DiagnosticContext.setInstance(new HmsDiagnosticContext());
   }

   @Override
   public <T> Callable<T> wrapCallable(final Callable<T> callable) {
      return new Callable<T>() {
         @Override
         public T call() throws Exception {
            // The context is set on the executing thread just before the task runs, not on the
            // thread that created the wrapper.
            configureDiagnosticContext();
            try {
               return callable.call();
            } finally {
               // Clears to null rather than restoring an earlier context, so any context set on
               // this thread before the call is gone afterward.
               unconfigureDiagnosticContext();
            }
         }

      };
   }

   @Override
   public Runnable wrapRunnable(final Runnable runnable) {
      return new Runnable() {
         @Override
         public void run() {
            configureDiagnosticContext();
            try {
               runnable.run();
            } finally {
               unconfigureDiagnosticContext();
            }
         }
      };
   }

   public static void configureDiagnosticContext() {
      RequestContext ctx = new RequestContextImpl();
      // Fills the new context with a generated diagnostic context; the operation ID is then read
      // back from it.
      DiagnosticContextUtils.generateDiagnosticContext(ctx);
      String operationId = DiagnosticContextUtils.getOperationId(ctx);

      // If no operation ID was generated, the context is stored as is, with no suffix.
      if (operationId != null) {
         // if operationID already has HMSINT- leave it untouched
         if (!operationId.contains(HMS_INTERNAL_TAG)) {
            // Adds the tag and the next counter value; if the counter stood at 6, the suffix is
            // "-HMSINT-7".
            String newOperationId = operationId + HMS_INTERNAL_TAG + counter.incrementAndGet();
            ctx.put("operationID", newOperationId);
         }
      }

      ThreadLocalStorage.setRequestContext(ctx);
   }

   public static void unconfigureDiagnosticContext() {
      // Runs after every wrapped task, including one that threw.
      ThreadLocalStorage.setRequestContext(null);
   }
}
