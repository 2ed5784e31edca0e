/* Stand-in for the remote-call runtime's processing step: one stage of the server pipeline. */
package com.vmware.vim.vmomi.server.common;

public interface ProcessingStep<T> {
   void process(T item);

   void shutdown();

   void shutdownNow();
}
