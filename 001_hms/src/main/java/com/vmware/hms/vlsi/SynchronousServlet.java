/*
 * Runs each POST through the processing pipeline and completes it on the servlet thread that
 * received it. Keeping a request and its response on one thread is what lets thread-local state,
 * such as DummyCorrelator's shared slot, pair them up. The steps in this package run their tasks
 * inline for the same reason.
 */
package com.vmware.hms.vlsi;

import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.common.ProcessingStep;
import com.vmware.vim.vmomi.server.common.Request;
import com.vmware.vim.vmomi.server.common.Response;
import com.vmware.vim.vmomi.server.http.impl.VmomiServlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * VmomiServlet{@link VmomiServlet} has been modeled to fit into an asynchronous request processing.
 * This servlet waits for the response of the request and completes it on the same thread.
 */
//
// This servlet modifies the default servlet to fit synchronous processing requirements.
//
public class SynchronousServlet extends VmomiServlet {

   private static final long serialVersionUID = -2148815487958105238L;

   /**
    * Creates a servlet around the processing pipeline.
    * @param firstStep    first step of the processing pipeline
    */
   public SynchronousServlet(ProcessingStep<Request> firstStep) {
      super(firstStep);
   }

   /**
    * On post we process a request and wait for the result, then complete the request on the same thread.
    */
   @Override
   public void doPost(HttpServletRequest servletRequest, HttpServletResponse servletResponse)
         throws ServletException, IOException {

      // Processing a request, inserting it into the pipeline.
      final Future<Response> responseFuture = new SynchronousFuture<>(null);
      // When this returns false, doPost neither reads the future nor completes the response.
      if (!processNewRequest(servletRequest, servletResponse, responseFuture)) {
         return;
      }

      final Response response;

      try {
         response = responseFuture.get();
      } catch (Exception e) {
         if(_logger.isErrorEnabled()) {
            _logger.error("Unexpected exception", e);
         }

         // The cause is only logged above and not attached, so the caller sees just this generic
         // message.
         throw new ServletException("Unexpected!");
      }

      // Continue on same thread, to correlate invocation and response completion.
      completeRequest(servletRequest, servletResponse, response);
   }

}
