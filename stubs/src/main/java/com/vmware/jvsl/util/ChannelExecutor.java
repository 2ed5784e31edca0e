/* Stand-in for the helper library's channel executor: tasks submitted under the same channel id
 * run one after another in submission order, tasks of different channels run in parallel on the
 * backing executor. A finished task's future is added to the completion queue given with it. */
package com.vmware.jvsl.util;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

public class ChannelExecutor {

   private final Executor executor;
   /** Channel id -> tasks waiting behind the running one; an entry exists while a task runs. */
   private final Map<String, ArrayDeque<FutureTask<?>>> channels = new HashMap<>();

   public ChannelExecutor(Executor executor) {
      this.executor = executor;
   }

   public <V> Future<V> submit(final String channelId, Runnable task, V result, final Queue<Future<V>> completionQueue) {
      final FutureTask<V> future = new FutureTask<V>(task, result) {
         @Override
         protected void done() {
            if (completionQueue != null) {
               completionQueue.add(this);
            }
         }
      };
      final boolean startNow;
      synchronized (channels) {
         ArrayDeque<FutureTask<?>> waiting = channels.get(channelId);
         if (waiting == null) {
            channels.put(channelId, new ArrayDeque<>());
            startNow = true;
         } else {
            waiting.add(future);
            startNow = false;
         }
      }
      if (startNow) {
         run(channelId, future);
      }
      return future;
   }

   private void run(final String channelId, final FutureTask<?> task) {
      try {
         executor.execute(() -> {
            try {
               task.run();
            } finally {
               next(channelId);
            }
         });
      } catch (RuntimeException e) {
         task.cancel(false);
         next(channelId);
         throw e;
      }
   }

   private void next(String channelId) {
      FutureTask<?> next = null;
      synchronized (channels) {
         final ArrayDeque<FutureTask<?>> waiting = channels.get(channelId);
         if (waiting != null) {
            next = waiting.poll();
            if (next == null) {
               channels.remove(channelId);
            }
         }
      }
      if (next != null) {
         run(channelId, next);
      }
   }

   /** Cancels the tasks still waiting in the channel; a running task finishes. */
   public void discardId(String channelId) {
      synchronized (channels) {
         final ArrayDeque<FutureTask<?>> waiting = channels.get(channelId);
         if (waiting != null) {
            for (FutureTask<?> t : waiting) {
               t.cancel(false);
            }
            waiting.clear();
         }
      }
   }
}
