/* Stand-in for the remote-call runtime's filter run on a call's outcome before it is sent; it may
 * replace the return value or fault and says setDone when finished. */
package com.vmware.vim.vmomi.server;

public interface ActivationResponseFilter {
   void filter(Activation activation, ActivationResponseFilter.Future future);

   interface Future {
      void setDone();
   }
}
