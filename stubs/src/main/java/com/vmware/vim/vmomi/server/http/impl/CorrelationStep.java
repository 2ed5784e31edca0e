/* Stand-in for the remote-call runtime's correlation step: parks each request in the correlator
 * (under its id) and passes it on. */
package com.vmware.vim.vmomi.server.http.impl;

import com.vmware.vim.vmomi.server.common.AbstractProcessingStep;
import com.vmware.vim.vmomi.server.common.ProcessingStep;
import com.vmware.vim.vmomi.server.common.Request;
import com.vmware.vim.vmomi.server.impl.Correlator;

import java.util.concurrent.Executor;

public class CorrelationStep extends AbstractProcessingStep<Request, Request> {
   private final Correlator<Request> correlator;

   public CorrelationStep(Executor executor, ProcessingStep<Request> nextStep, Correlator<Request> correlator) {
      super(executor);
      setNextStep(nextStep);
      this.correlator = correlator;
   }

   @Override
   protected Runnable buildTask(final Request request) {
      return () -> {
         correlator.put(request.getId(), request);
         getNextStep().process(request);
      };
   }
}
