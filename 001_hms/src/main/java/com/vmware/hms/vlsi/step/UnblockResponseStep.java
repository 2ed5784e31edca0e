/*
 * Unblocks the waiting servlet thread by running the base task at once. Its DummyCorrelator shares
 * the static per-thread slot with CorrelationStep's, which works because both steps run on the
 * servlet thread.
 */
package com.vmware.hms.vlsi.step;

import com.vmware.hms.vlsi.DummyCorrelator;
import com.vmware.vim.vmomi.server.common.Response;

/**
 * Processing step that will unblock the HTTP servlet request/response thread.
 */
public class UnblockResponseStep extends com.vmware.vim.vmomi.server.http.impl.UnblockResponseStep {

   public UnblockResponseStep() {
      super(null, new DummyCorrelator<>());
   }

   @Override
   public void process(Response item) {
      buildTask(item).run();
   }

   public void shutdown() {
   }

   public void shutdownNow() {
   }
}
