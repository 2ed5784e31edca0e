/* Stand-in for the remote-call runtime's source of the request context of a client's calls (used
 * when a stub has no context of its own). */
package com.vmware.vim.vmomi.client.common;

import com.vmware.vim.vmomi.core.RequestContext;

public interface RequestContextProvider {
   RequestContext getRequestContext();
}
