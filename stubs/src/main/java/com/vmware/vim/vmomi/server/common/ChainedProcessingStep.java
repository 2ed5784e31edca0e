/* Stand-in for the remote-call runtime's processing step that hands its output to a next step. */
package com.vmware.vim.vmomi.server.common;

public interface ChainedProcessingStep<I, O> extends ProcessingStep<I> {
   ProcessingStep<O> getNextStep();

   void setNextStep(ProcessingStep<O> nextStep);
}
