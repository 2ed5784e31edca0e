/* Stand-in for the remote-call runtime's transport facts of a request (who called, over what). */
package com.vmware.vim.vmomi.server.common;

public interface BindingInfo {
   String getRemoteAddress();
}
