/* Stand-in for the remote-call runtime's step helpers shared by the pipeline steps. */
package com.vmware.vim.vmomi.server.impl;

import com.vmware.vim.vmomi.server.Activation;
import com.vmware.vim.vmomi.server.common.ChainedProcessingStep;
import com.vmware.vim.vmomi.server.common.ProcessingStep;

final class StepSupport {
   private StepSupport() {
   }

   @SuppressWarnings("unchecked")
   static ChainedProcessingStep<Activation, Activation> chained(final ProcessingStep<Activation> step) {
      if (step instanceof ChainedProcessingStep) {
         return (ChainedProcessingStep<Activation, Activation>) step;
      }
      return new ChainedProcessingStep<Activation, Activation>() {
         @Override
         public void process(Activation item) {
            step.process(item);
         }

         @Override
         public void shutdown() {
            step.shutdown();
         }

         @Override
         public void shutdownNow() {
            step.shutdownNow();
         }

         @Override
         public ProcessingStep<Activation> getNextStep() {
            return null;
         }

         @Override
         public void setNextStep(ProcessingStep<Activation> nextStep) {
         }
      };
   }

   /** Completes the activation with a fault through its future. */
   static void fail(Activation activation, Exception fault) {
      @SuppressWarnings("unchecked")
      com.vmware.vim.vmomi.core.Future<Object> f = (com.vmware.vim.vmomi.core.Future<Object>) activation.getFutureArg();
      if (f != null) {
         f.setException(fault);
      } else {
         activation.setFault(fault);
      }
   }
}
