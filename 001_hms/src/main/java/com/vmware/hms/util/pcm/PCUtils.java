/*
 * Pages through property-collector results, either synchronously or as a chain of futures, and
 * feeds each page to a caller-supplied processor that accumulates data and decides whether to
 * continue. Both paths follow the same protocol. They retrieve the first page, pass its objects to
 * process, follow the continuation token while process says to proceed, and cancel the rest of the
 * retrieval when it says stop. They then return whatever complete builds. A null first result
 * skips process and goes straight to complete.
 */
package com.vmware.hms.util.pcm;

import com.vmware.jvsl.util.VlsiCompletableFuture;
import com.vmware.vim.binding.vmodl.query.InvalidProperty;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.FilterSpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.ObjectContent;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.RetrieveOptions;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.RetrieveResult;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;

import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;

/**
 * Utilities for retrieving data via property collector.
 */
public class PCUtils {

   /**
    * Use the provided property collector to get data.
    *
    * @param <T>
    *           type to be collected from results
    * @param pc
    *           the property collector
    * @param filterSpec
    *           the filter spec for property collector
    * @param maxObjects
    *           the max objects to be retrieved per call to property collector
    * @param pcDataProcessor
    *           the processor interface for handling consumption and conversion
    *           of data
    * @return collected data
    */
   public static <T> T retrievePCData(PropertyCollector pc,
         FilterSpec filterSpec, Integer maxObjects,
         PCDataProcessor<T> pcDataProcessor) throws InvalidProperty {
      // The filter spec is wrapped in a one-element array, and maxObjects, which may be null, goes
      // into RetrieveOptions as the per-call page size.
      RetrieveResult pcResult = pc.retrievePropertiesEx(
            new FilterSpec[] { filterSpec }, new RetrieveOptions(maxObjects));

      // A null result means nothing came back, so process is never called and complete builds the
      // result from the processor's initial state.
      if (pcResult == null) {
         return pcDataProcessor.complete();
      }

      // Each pass handles exactly one page. For example, 250 objects with maxObjects 100 could
      // arrive as pages of 100, 100 and 50, where only the first two carry a token, so process
      // runs three times before complete.
      do {
         boolean proceed = pcDataProcessor.process(pcResult.getObjects());
         String token = pcResult.getToken();
         // A null token marks the last page, so there is nothing to continue or cancel.
         if (token == null) {
            break;
         }
         if (proceed) {
            pcResult = pc.continueRetrievePropertiesEx(token);
         } else {
            // Once the processor has seen enough, the retrieval still open under this token is
            // cancelled before completing.
            pc.cancelRetrievePropertiesEx(pcResult.getToken(),
                  new BlockingFuture<Void>());
            break;
         }
      } while (pcResult != null);

      // Reached after the last page, after a stop request, or after a null continuation result, so
      // complete runs once on every normal exit. An InvalidProperty from a retrieval call
      // propagates without reaching complete.
      return pcDataProcessor.complete();
   }

   /**
    * Use the provided property collector to get data.
    *
    * @param <T>
    *           type to be collected from results
    * @param pc
    *           the property collector
    * @param filterSpec
    *           the filter spec for property collector
    * @param pcDataProcessor
    *           the processor interface for handling consumption and conversion
    *           of data
    * @return collected data
    */
   public static <T> T retrievePCData(PropertyCollector pc,
         FilterSpec filterSpec, PCDataProcessor<T> pcDataProcessor)
               throws InvalidProperty {
      // Passing null leaves the page size unset in RetrieveOptions.
      return retrievePCData(pc, filterSpec, null, pcDataProcessor);
   }

   /**
    * Use the provided property collector to get data.
    *
    * @param <T>
    *           type to be collected from results
    * @param pc
    *           the property collector
    * @param filterSpec
    *           the filter spec for property collector
    * @param pcDataProcessor
    *           the async processor interface for handling consumption and
    *           conversion of data
    */
   public static <T> CompletableFuture<T> retrievePCDataAsync(
         PropertyCollector pc, FilterSpec filterSpec,
         PCDataAsyncProcessor<T> pcDataProcessor) {
      return retrievePCDataAsync(pc, filterSpec, null, pcDataProcessor);
   }

   /**
    * Use the provided property collector to get data.
    *
    * @param <T>
    *           type to be collected from results
    * @param pc
    *           the property collector
    * @param filterSpec
    *           the filter spec for property collector
    * @param maxObjects
    *           the max objects to be retrieved per call to property collector
    * @param pcDataProcessor
    *           the processor interface for handling consumption and conversion
    *           of data
    */
   public static <T> CompletableFuture<T> retrievePCDataAsync(
         PropertyCollector pc, FilterSpec filterSpec, Integer maxObjects,
         PCDataAsyncProcessor<T> pcDataProcessor) {
      // The call completes this future with the first page instead of returning it.
      VlsiCompletableFuture<RetrieveResult> future = new VlsiCompletableFuture<>();
      pc.retrievePropertiesEx(new FilterSpec[] { filterSpec },
            new RetrieveOptions(maxObjects), future);
      // processUpdates recurses page by page through thenCompose, so the returned future completes
      // only after the last page and complete's future. A failed retrieval fails it without
      // calling the processor.
      return future.thenCompose(pcResult -> pcResult == null ? pcDataProcessor.complete() : processUpdates(pcResult, pcDataProcessor, pc));
   }

   private static <T> CompletableFuture<T> continueRetrievePCDataAsync(
         PropertyCollector pc, String token,
         PCDataAsyncProcessor<T> pcDataProcessor) {
      VlsiCompletableFuture<RetrieveResult> future = new VlsiCompletableFuture<>();
      pc.continueRetrievePropertiesEx(token, future);
      return future.thenCompose(pcResult -> pcResult == null ? pcDataProcessor.complete() : processUpdates(pcResult, pcDataProcessor, pc));
   }

   private static <T> CompletableFuture<T> processUpdates(RetrieveResult pcResult,
         PCDataAsyncProcessor<T> pcDataProcessor, PropertyCollector pc) {
      // The next page is requested only once this future yields the processor's decision, so two
      // pages are never processed at the same time.
      final CompletableFuture<Boolean> processCompletion = pcDataProcessor.process(pcResult.getObjects());
      return processCompletion.thenCompose(proceed -> {
         if (pcResult.getToken() != null) {
            if (proceed) {
               return continueRetrievePCDataAsync(pc, pcResult.getToken(), pcDataProcessor);
            } else {
               // The cancel runs with its own future, which is not joined, so complete proceeds
               // without waiting for it.
               pc.cancelRetrievePropertiesEx(pcResult.getToken(), new VlsiCompletableFuture<>());
            }
         }
         return pcDataProcessor.complete();
      });
   }

   /**
    * Interface to process property collector data.
    *
    * @param <T>
    *           the type to be collected from results
    */
   public static interface PCDataProcessor<T> {
      /**
       * Consumes ObjectContents.
       *
       * @param objects
       *           ObjectContents to be consumed
       * @return whether further consumption is needed
       */
      boolean process(ObjectContent[] objects);

      /**
       * Returns collected data. Subclass can implement accumulating logic to
       * collect data from multiple calls to property collector.
       *
       * @return collected data
       */
      T complete();
   }

   /**
    * Interface to process property collector data asynchronously.
    *
    * @param <T>
    *           the type to be collected from results
    */
   public static interface PCDataAsyncProcessor<T> {
      /**
       * Consumes ObjectContents.
       *
       * @param objects
       *           ObjectContents to be consumed
       * @return whether further consumption is needed
       */
      CompletableFuture<Boolean> process(ObjectContent[] objects);

      /**
       * Returns collected data. Subclass can implement accumulating logic to
       * collect data from multiple calls to property collector.
       *
       * @return collected data
       */
      CompletableFuture<T> complete();
   }

   /**
    * Safely invokes an asynchronous API to get CompletableFuture<>.
    *
    * @param toInvoke
    *           The asynchronous API you need to wrap for exception handling like
    *           (retrievePropertiesAsync).
    * @param <T>
    *           whatever may be returned by the {@link CompletableFuture}
    * @return CompletableFuture which has exception handling applied.
    */
   public static <T> CompletableFuture<T> invoke(final Callable<CompletableFuture<T>> toInvoke) {
      // Any Throwable from call becomes a failed future, including the NullPointerException raised
      // for a null future. For example, a Callable that throws InvalidProperty yields a future
      // completed exceptionally with that InvalidProperty instead of throwing to the caller.
      try {
         // The null-check message uses the Callable's toString to identify which call returned
         // null.
         return Objects.requireNonNull(toInvoke.call(), toInvoke + " returned null");
      } catch (Throwable t) {
         return CompletableFuture.failedFuture(t);
      }
   }
}
