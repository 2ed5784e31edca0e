/*
 * Helpers that build an already failed CompletableFuture and forward one future's outcome, value
 * or exception, into another.
 */
package com.vmware.hms.util;

import java.util.concurrent.CompletableFuture;

/**
 * {@link CompletableFuture} utils.
 */
public class CompletableFutureUtil {
   /**
    * Creates completable future that is failed with a specific fault.
    * @param fault Fault to fail with.
    * @param <T> Completable future type.
    * @return Failed completable future.
    */
   public static <T> CompletableFuture<T> createFailedFuture(Throwable fault) {
      final CompletableFuture<T> failed = new CompletableFuture<>();
      // The future is completed before it is returned, so any stage attached later runs at once
      // with this fault.
      failed.completeExceptionally(fault);
      return failed;
   }

   /**
    * Completes {@code result} when {@code source} is finished: with a fault or a value.
    *
    * @param source Source completable future.
    * @param result Resulting completable future.
    * @param <T> Completable future type.
    */
   public static <T> void bind(CompletableFuture<? extends T> source, CompletableFuture<T> result) {
      // The callback fires once source finishes. If result was already completed elsewhere,
      // complete and completeExceptionally leave it unchanged.
      source.whenComplete((v, throwable) -> {
         if (throwable != null) {
            result.completeExceptionally(throwable);
         } else {
            result.complete(v);
         }
      });
   }
}
