/*
 * Runs the base dispatcher task at once on the calling thread; the shutdown methods have nothing
 * to stop.
 */
package com.vmware.hms.vlsi.step;

import com.vmware.vim.vmomi.server.common.Request;

public class DispatcherStep extends com.vmware.vim.vmomi.server.impl.DispatcherStep {

   @Override
   public void process(Request item) {
      buildTask(item).run();
   }

   public void shutdown() {
   }

   public void shutdownNow() {
   }
}
