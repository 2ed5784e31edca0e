/*
 * Runs the base correlation task at once on the calling thread. Its DummyCorrelator shares the
 * static per-thread slot with the one in UnblockResponseStep.
 */
package com.vmware.hms.vlsi.step;

import com.vmware.hms.vlsi.DummyCorrelator;
import com.vmware.vim.vmomi.server.common.Request;

/**
 * Correlates a request-context with an incoming response
 */
public class CorrelationStep extends com.vmware.vim.vmomi.server.http.impl.CorrelationStep {

   public CorrelationStep() {
      super(null, null, new DummyCorrelator<>());
   }

   @Override
   public void process(Request item) {
      buildTask(item).run();
   }

   public void shutdown() {
   }

   public void shutdownNow() {
   }
}
