/*
 * Runs the base validation-start task at once on the calling thread; the shutdown methods are
 * empty.
 */
package com.vmware.hms.vlsi.step;

import com.vmware.vim.vmomi.server.Activation;

public class ValidationStartStep extends com.vmware.vim.vmomi.server.impl.ValidationStartStep {

   @Override
   public void process(Activation item) {
      buildTask(item).run();
   }

   public void shutdown() {
   }

   public void shutdownNow() {
   }
}
