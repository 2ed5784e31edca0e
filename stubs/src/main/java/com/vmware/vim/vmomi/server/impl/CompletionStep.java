/* Stand-in for the remote-call runtime's completion step: turns a finished activation into the
 * Response (result with its declared type, or fault, and the session) for the next step. */
package com.vmware.vim.vmomi.server.impl;

import com.vmware.vim.vmomi.core.types.VmodlContext;
import com.vmware.vim.vmomi.server.Activation;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.common.AbstractProcessingStep;
import com.vmware.vim.vmomi.server.common.Response;

public class CompletionStep extends AbstractProcessingStep<Activation, Response> {
   private AdapterServer adapterServer;
   private VmodlContext vmodlContext;

   public void setAdapterServer(AdapterServer adapterServer) {
      this.adapterServer = adapterServer;
   }

   public AdapterServer getAdapterServer() {
      return adapterServer;
   }

   public void setVmodlContext(VmodlContext vmodlContext) {
      this.vmodlContext = vmodlContext;
   }

   public VmodlContext getVmodlContext() {
      return vmodlContext;
   }

   @Override
   protected Runnable buildTask(final Activation activation) {
      return () -> {
         Response response = new Response(activation.getRequest());
         if (activation.getFault() != null) {
            response.setFault(activation.getFault());
         } else {
            response.setResult(activation.getReturnValue());
            if (activation.getMethod() != null) {
               response.setResultType(activation.getMethod().getResultType());
            }
         }
         response.setSessionId(activation.getSession() == null ? null : activation.getSession().getId());
         getNextStep().process(response);
      };
   }
}
