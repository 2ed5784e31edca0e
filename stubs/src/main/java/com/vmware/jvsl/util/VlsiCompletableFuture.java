/* Stand-in for the helper library's bridge between the remote-call runtime's completion handle and
 * CompletableFuture: pass it to an asynchronous binding call, then compose or wait on it. */
package com.vmware.jvsl.util;

import java.util.concurrent.CompletableFuture;

public class VlsiCompletableFuture<T> extends CompletableFuture<T> implements com.vmware.vim.vmomi.core.Future<T> {

   @Override
   public void set(T result) {
      complete(result);
   }

   @Override
   public void set() {
      complete(null);
   }

   @Override
   public void setException(Exception fault) {
      completeExceptionally(fault);
   }
}
