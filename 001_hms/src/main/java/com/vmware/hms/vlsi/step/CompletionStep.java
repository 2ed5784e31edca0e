/*
 * Sends the response by running the base step's task at once on the calling thread; the shutdown
 * methods are empty because nothing is held for later.
 */
package com.vmware.hms.vlsi.step;

import com.vmware.vim.vmomi.server.Activation;

/**
 * Processing step responsible for sending response back to the caller
 */
public class CompletionStep extends com.vmware.vim.vmomi.server.impl.CompletionStep {

   @Override
   public void process(Activation item) {
      buildTask(item).run();
   }

   public void shutdown() {
   }

   public void shutdownNow() {
   }
}
