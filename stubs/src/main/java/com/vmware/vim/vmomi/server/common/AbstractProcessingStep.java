/* Stand-in for the remote-call runtime's step base: process builds the step's task and runs it on
 * the executor when one is set, else on the calling thread. */
package com.vmware.vim.vmomi.server.common;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

public abstract class AbstractProcessingStep<I, O> implements ChainedProcessingStep<I, O> {
   private volatile ProcessingStep<O> nextStep;
   private volatile Executor executor;

   protected AbstractProcessingStep() {
   }

   protected AbstractProcessingStep(Executor executor) {
      this.executor = executor;
   }

   /** The work of this step for one item. */
   protected abstract Runnable buildTask(I item);

   @Override
   public void process(I item) {
      Runnable task = buildTask(item);
      Executor e = executor;
      if (e != null) {
         e.execute(task);
      } else {
         task.run();
      }
   }

   @Override
   public ProcessingStep<O> getNextStep() {
      return nextStep;
   }

   @Override
   public void setNextStep(ProcessingStep<O> nextStep) {
      this.nextStep = nextStep;
   }

   public Executor getExecutor() {
      return executor;
   }

   public void setExecutor(Executor executor) {
      this.executor = executor;
   }

   @Override
   public void shutdown() {
      if (executor instanceof ExecutorService) {
         ((ExecutorService) executor).shutdown();
      }
   }

   @Override
   public void shutdownNow() {
      if (executor instanceof ExecutorService) {
         ((ExecutorService) executor).shutdownNow();
      }
   }
}
