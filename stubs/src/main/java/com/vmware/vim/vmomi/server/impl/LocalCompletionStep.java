/* Stand-in for the remote-call runtime's completion step of in-process calls: completes the
 * caller's future, found through the correlator under the activation's local call id. */
package com.vmware.vim.vmomi.server.impl;

import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.Activation;
import com.vmware.vim.vmomi.server.common.AbstractProcessingStep;

public class LocalCompletionStep extends AbstractProcessingStep<Activation, Activation> {
   static final String LOCAL_CALL_ID = "vmomi.local.call.id";

   @SuppressWarnings("rawtypes")
   private Correlator correlator;

   @SuppressWarnings("rawtypes")
   public void setCorrelator(Correlator correlator) {
      this.correlator = correlator;
   }

   @Override
   @SuppressWarnings("unchecked")
   protected Runnable buildTask(final Activation activation) {
      return () -> {
         Future<Object> callerFuture = (Future<Object>) correlator.remove(
               (String) activation.getActivationObject(LOCAL_CALL_ID));
         if (callerFuture == null) {
            return;
         }
         if (activation.getFault() != null) {
            callerFuture.setException(activation.getFault());
         } else {
            callerFuture.set(activation.getReturnValue());
         }
      };
   }
}
