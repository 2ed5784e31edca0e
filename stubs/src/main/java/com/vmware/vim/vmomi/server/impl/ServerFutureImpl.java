/* Stand-in for the remote-call runtime's server-side future: the first set/setException records
 * the outcome on the activation and sends it to the completion step. */
package com.vmware.vim.vmomi.server.impl;

import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vim.vmomi.server.Activation;
import com.vmware.vim.vmomi.server.ServerFuture;
import com.vmware.vim.vmomi.server.common.ProcessingStep;

import java.util.concurrent.atomic.AtomicBoolean;

public class ServerFutureImpl<T> extends BlockingFuture<T> implements ServerFuture<T> {
   private final Activation activation;
   private final ProcessingStep<Activation> completionStep;
   private final AtomicBoolean completed = new AtomicBoolean();

   public ServerFutureImpl(Activation activation, ProcessingStep<Activation> completionStep) {
      this.activation = activation;
      this.completionStep = completionStep;
   }

   @Override
   public Activation getActivation() {
      return activation;
   }

   @Override
   public void set(T result) {
      if (!completed.compareAndSet(false, true)) {
         return;
      }
      super.set(result);
      activation.setReturnValue(result);
      completionStep.process(activation);
   }

   @Override
   public void set() {
      set(null);
   }

   @Override
   public void setException(Exception fault) {
      if (!completed.compareAndSet(false, true)) {
         return;
      }
      super.setException(fault);
      activation.setFault(fault);
      completionStep.process(activation);
   }
}
