/* Stand-in for the remote-call runtime's filter step: runs the adapter server's response filters
 * on a finished activation, one after the other, then passes it on. */
package com.vmware.vim.vmomi.server.impl;

import com.vmware.vim.vmomi.server.Activation;
import com.vmware.vim.vmomi.server.ActivationResponseFilter;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.common.AbstractProcessingStep;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FilterStartStep extends AbstractProcessingStep<Activation, Activation> {
   private static final Logger log = LoggerFactory.getLogger(FilterStartStep.class);

   private AdapterServer adapterServer;

   public void setAdapterServer(AdapterServer adapterServer) {
      this.adapterServer = adapterServer;
   }

   public AdapterServer getAdapterServer() {
      return adapterServer;
   }

   @Override
   protected Runnable buildTask(final Activation activation) {
      return () -> filterFrom(activation, 0);
   }

   private void filterFrom(final Activation activation, final int index) {
      List<ActivationResponseFilter> filters = adapterServer == null ? null : adapterServer.getActivationResponseFilters();
      if (filters == null || index >= filters.size()) {
         getNextStep().process(activation);
         return;
      }
      final AtomicBoolean done = new AtomicBoolean();
      ActivationResponseFilter.Future future = () -> {
         if (done.compareAndSet(false, true)) {
            filterFrom(activation, index + 1);
         }
      };
      try {
         filters.get(index).filter(activation, future);
      } catch (RuntimeException e) {
         log.warn("Response filter failed on " + activation, e);
         future.setDone();
      }
   }
}
