/*
 * Runs the base filter-start task immediately on the calling thread, so the request moves on with
 * no hand-off; shutdown and shutdownNow are empty.
 */
package com.vmware.hms.vlsi.step;

import com.vmware.vim.vmomi.server.Activation;

/**
 * Processing step which will process the request, so it can be forwarded further in the processing
 * pipeline.
 */
public class FilterStartStep extends com.vmware.vim.vmomi.server.impl.FilterStartStep {

   @Override
   public void process(Activation item) {
      buildTask(item).run();
   }

   public void shutdown() {
   }

   public void shutdownNow() {
   }
}
