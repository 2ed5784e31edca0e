/* Stand-in for the remote-call runtime's validation step: runs the adapter server's activation
 * validators one after the other; when all say valid the activation goes on to the next step, the
 * first fault becomes the call's outcome. */
package com.vmware.vim.vmomi.server.impl;

import com.vmware.vim.vmomi.server.Activation;
import com.vmware.vim.vmomi.server.ActivationValidator;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.common.AbstractProcessingStep;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class ValidationStartStep extends AbstractProcessingStep<Activation, Activation> {
   private AdapterServer adapterServer;

   public void setAdapterServer(AdapterServer adapterServer) {
      this.adapterServer = adapterServer;
   }

   public AdapterServer getAdapterServer() {
      return adapterServer;
   }

   @Override
   protected Runnable buildTask(final Activation activation) {
      return () -> validateFrom(activation, 0);
   }

   private void validateFrom(final Activation activation, final int index) {
      List<ActivationValidator> validators = adapterServer == null ? null : adapterServer.getActivationValidators();
      if (validators == null || index >= validators.size()) {
         getNextStep().process(activation);
         return;
      }
      final AtomicBoolean answered = new AtomicBoolean();
      ActivationValidator.Future future = new ActivationValidator.Future() {
         @Override
         public void setValid() {
            if (answered.compareAndSet(false, true)) {
               validateFrom(activation, index + 1);
            }
         }

         @Override
         public void setFault(Exception fault) {
            if (answered.compareAndSet(false, true)) {
               StepSupport.fail(activation, fault);
            }
         }
      };
      try {
         validators.get(index).validate(activation, future);
      } catch (Exception e) {
         future.setFault(e);
      }
   }
}
