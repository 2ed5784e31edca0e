/* Stand-in for the remote-call runtime's hook run around tasks on worker threads. */
package com.vmware.vim.vmomi.server.common;

public interface ThreadConfigurator {
   void before(Runnable r);

   void after(Runnable r);
}
