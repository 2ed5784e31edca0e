/*
 * A future for calls made and awaited on the same thread: the managed object completes it (usually
 * before the call returns) and the caller reads the result with get(). HmsTaskManager recognises it
 * to run a task synchronously. An optional callback runs once, on the thread that completes the
 * future.
 */
package com.vmware.hms.vlsi;

import com.vmware.vim.vmomi.core.impl.BlockingFuture;

public class SynchronousFuture<T> extends BlockingFuture<T> {

   private final Runnable onCompletion;

   public SynchronousFuture() {
      this(null);
   }

   /**
    * @param onCompletion run once when the future is completed with a result or a fault; may be
    *           null
    */
   public SynchronousFuture(Runnable onCompletion) {
      this.onCompletion = onCompletion;
   }

   @Override
   public void set(T result) {
      boolean first = !isDone();
      super.set(result);
      if (first) {
         completed();
      }
   }

   @Override
   public void setException(Exception fault) {
      boolean first = !isDone();
      super.setException(fault);
      if (first) {
         completed();
      }
   }

   private void completed() {
      if (onCompletion != null) {
         onCompletion.run();
      }
   }
}
