/* Stand-in for the remote-call runtime's server-side future: the Future a managed object method
 * receives; completing it completes the activation. */
package com.vmware.vim.vmomi.server;

import com.vmware.vim.vmomi.core.Future;

public interface ServerFuture<T> extends Future<T> {
   Activation getActivation();
}
