/*
 * Futures that call a subclass hook right after a result or exception is stored, so blocking
 * waiters and the callback both learn the outcome.
 */
package com.vmware.hms.util;

import com.vmware.vim.vmomi.core.impl.BlockingFuture;

/**
 * {@link BlockingFuture} with additional callback methods.
 * @param <T> Result type.
 */
public abstract class AsyncFuture<T> extends BlockingFuture<T> {
   @Override
   public void set(T ret) {
      super.set(ret);
      onSuccess(ret);
   }

   @Override
   public void setException(Exception e) {
      super.setException(e);
      onError(e);
   }

   protected abstract void onSuccess(T result);

   protected abstract void onError(Exception e);
}
