/*
 * Wraps runnables of a pool that keeps receiving work while the server shuts down: a task that
 * fails because a bean it uses has already been destroyed ends quietly (logged at debug level)
 * instead of reporting an error. Any other failure passes through unchanged.
 */
package com.vmware.hms.util.executor;

import com.vmware.hms.HmsBeanDestroyed;
import com.vmware.jvsl.executors.RunnableWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShutdownErrorSilencingWrapper implements RunnableWrapper {

   private static final Logger logger = LoggerFactory.getLogger(ShutdownErrorSilencingWrapper.class);

   @Override
   public Runnable wrapRunnable(final Runnable runnable) {
      return new Runnable() {
         @Override
         public void run() {
            try {
               runnable.run();
            } catch (HmsBeanDestroyed e) {
               logger.debug("Task dropped during shutdown", e);
            }
         }
      };
   }
}
