/* Stand-in for the remote-call runtime's dispatcher step: turns a request into an activation and
 * hands it to the adapter server (forward to the next step, completion to the completion step). A
 * request that cannot be dispatched is answered with the fault at once. */
package com.vmware.vim.vmomi.server.impl;

import com.vmware.vim.vmomi.server.Activation;
import com.vmware.vim.vmomi.server.BodyHandler;
import com.vmware.vim.vmomi.server.common.AbstractProcessingStep;
import com.vmware.vim.vmomi.server.common.ChainedProcessingStep;
import com.vmware.vim.vmomi.server.common.Request;
import com.vmware.vim.vmomi.server.common.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DispatcherStep extends AbstractProcessingStep<Request, Activation> {
   private static final Logger log = LoggerFactory.getLogger(DispatcherStep.class);

   private DispatcherImpl dispatcher;
   private ChainedProcessingStep<Activation, Activation> completionStep;

   public void setDispatcher(DispatcherImpl dispatcher) {
      this.dispatcher = dispatcher;
   }

   public DispatcherImpl getDispatcher() {
      return dispatcher;
   }

   public void setCompletionStep(ChainedProcessingStep<Activation, Activation> completionStep) {
      this.completionStep = completionStep;
   }

   public ChainedProcessingStep<Activation, Activation> getCompletionStep() {
      return completionStep;
   }

   @Override
   protected Runnable buildTask(final Request request) {
      return () -> {
         Activation activation;
         BodyHandler handler;
         try {
            handler = dispatcher.selectHandler(request);
            if (handler == null) {
               throw new IllegalStateException("No body handler configured");
            }
            activation = handler.createActivation(request, dispatcher.getSession(request));
         } catch (Exception e) {
            log.debug("Cannot dispatch {} on {}: {}", request.getMethodName(), request.getTarget(), e.toString());
            request.getResponseFuture().set(Response.forFault(request, e));
            return;
         }
         handler.getAdapterServer().invoke(activation, StepSupport.chained(getNextStep()), completionStep);
      };
   }
}
