/*
 * Runs the subclass's doInit at most once, through one FutureTask that both ensureInit and init
 * drive. The first caller runs it. Concurrent or later callers block in get until it ends, then
 * see the same outcome, including a stored failure that is reported on every call afterwards.
 * ensureInit turns any failure into a runtime fault, while init rethrows an interrupt as is and
 * unpacks an execution failure with FaultFactory.unpackFault.
 */
package com.vmware.hms.cfg;

import com.vmware.hms.fault.FaultFactory;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractInitMixin {

   protected final Logger LOGGER = LoggerFactory.getLogger(this.getClass());

   /**
    * Overriding setException logs a doInit failure once, when it is stored; the super call is what
    * records it and releases threads waiting in get, which would otherwise block forever.
    */
   private final FutureTask<Void> initTask = new FutureTask<Void>(this::executeDoInit) {
      @Override
      protected void setException(Throwable t) {
         LOGGER.error("Failed to do init.", t);
         super.setException(t);
      }
   };

   private Void executeDoInit() throws Exception {
      doInit();
      return null;
   }

   /**
    * Signals this component to initialize itself. This operation can only be done once.
    * Only the first call will perform the init, and implementations should be careful
    * about syncing and heavyweight operations in this call.
    *
    * @throws Exception
    */
   protected abstract void doInit() throws Exception;

   protected final void ensureInit() {
      // This task is idempotent.
      initTask.run();
      // run returns at once if the task has already finished or another thread is running it, so
      // get is what actually waits for the single init.
      try {
         initTask.get();
      } catch (InterruptedException e) {
         // The interrupt flag is restored before converting, so callers up the stack can still see
         // it.
         Thread.currentThread().interrupt();
         throw FaultFactory.convertToRuntimeFault(e);
      } catch (ExecutionException e) {
         throw FaultFactory.convertToRuntimeFault(e);
      }
   }

   /**
    * Initialize the service. At this point, the object is not yet usable. An attempt to perform an operation on an
    * un-initialized service should result in an error.
    *
    * @throws Exception all are treated the same by the caller and result in a fault being returned.
    */
   public final void init() throws Exception {
      // This task is idempotent.
      initTask.run();
      try {
         initTask.get();
      } catch (final InterruptedException ie) {
         LOGGER.error("Interrupted waiting for init to complete.");
         Thread.currentThread().interrupt();
         throw ie;
      } catch (final ExecutionException ee) {
         throw FaultFactory.unpackFault(ee);
      }
   }
}
