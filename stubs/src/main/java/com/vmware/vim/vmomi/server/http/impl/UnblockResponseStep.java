/* Stand-in for the remote-call runtime's last step: takes the request of a response back from the
 * correlator (or from the response itself when the correlator holds another one or none on this
 * thread) and
 * completes its response future, which releases the waiting servlet thread. */
package com.vmware.vim.vmomi.server.http.impl;

import com.vmware.vim.vmomi.server.common.AbstractProcessingStep;
import com.vmware.vim.vmomi.server.common.Request;
import com.vmware.vim.vmomi.server.common.Response;
import com.vmware.vim.vmomi.server.impl.Correlator;

import java.util.concurrent.Executor;

public class UnblockResponseStep extends AbstractProcessingStep<Response, Response> {
   private final Correlator<Request> correlator;

   public UnblockResponseStep(Executor executor, Correlator<Request> correlator) {
      super(executor);
      this.correlator = correlator;
   }

   @Override
   protected Runnable buildTask(final Response response) {
      return () -> {
         Request own = response.getRequest();
         Request request = correlator.remove(own == null ? null : own.getId());
         if (request == null || (own != null && request != own)) {
            request = own;
         }
         if (request != null && request.getResponseFuture() != null) {
            request.getResponseFuture().set(response);
         }
      };
   }
}
