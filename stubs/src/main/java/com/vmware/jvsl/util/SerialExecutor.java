/* Stand-in for the helper library's serial executor: runs the tasks given to it one at a time, in
 * order, on the backing executor (a failing task does not stop the ones after it). */
package com.vmware.jvsl.util;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SerialExecutor implements Executor {

   private static final Logger log = LoggerFactory.getLogger(SerialExecutor.class);

   private final Executor backing;
   private final Queue<Runnable> tasks = new ArrayDeque<>();
   private Runnable active;

   public SerialExecutor(Executor backing) {
      this.backing = backing;
   }

   @Override
   public synchronized void execute(final Runnable task) {
      tasks.add(() -> {
         try {
            task.run();
         } catch (RuntimeException e) {
            log.error("Serial task failed", e);
         } finally {
            scheduleNext();
         }
      });
      if (active == null) {
         scheduleNext();
      }
   }

   private synchronized void scheduleNext() {
      active = tasks.poll();
      if (active != null) {
         backing.execute(active);
      }
   }
}
